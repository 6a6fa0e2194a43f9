/*
 * Collects the TextViews currently on screen in tree order, parent before children, so a test can
 * find one by the exact text it shows and fail when no view shows it.
 */
package com.evnobex;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Finds views on a screen as a person does, by what they show. */
public class Views {

    public static List<TextView> texts(View root) {
        List<TextView> found = new ArrayList<>();
        // isShown also requires every ancestor to be visible, so text inside a hidden container is
        // skipped.
        if (root instanceof TextView && root.isShown()) {
            found.add((TextView) root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return found;
    }

    public static TextView withText(View root, String text) {
        for (TextView view : texts(root)) {
            // The match is exact and case-sensitive, and the first view in tree order wins.
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        throw new AssertionError("no view shows " + text);
    }
}
