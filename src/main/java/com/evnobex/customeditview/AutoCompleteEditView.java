/*
 * Opens a ListPopupWindow anchored under the field, listing the adapter's items, whenever the
 * field gains focus or is clicked, and closes it on losing focus or on a choice. setAdapter feeds
 * both the popup and the item lookup used when an item is chosen.
 */
package com.evnobex.customeditview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListPopupWindow;

/**
 * A text field that shows its adapter's items below itself when it is focused or tapped; choosing
 * one puts that item's text into the field.
 */
public class AutoCompleteEditView extends EditText {
    private final ListPopupWindow suggestions;
    private BaseAdapter adapter;

    public AutoCompleteEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        suggestions = new ListPopupWindow(context);
        suggestions.setAnchorView(this);
        suggestions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item's string form becomes the text, with the cursor placed after it.
                setText(String.valueOf(adapter.getItem(position)));
                setSelection(length());
                suggestions.dismiss();
            }
        });
        // A click on an already focused field brings no focus change, so this listener reopens the
        // list.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSuggestions();
            }
        });
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        suggestions.setAdapter(adapter);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            showSuggestions();
        } else {
            suggestions.dismiss();
        }
    }

    private void showSuggestions() {
        // Nothing is shown with no adapter, an empty one, or before the field is attached to a
        // window, which the popup's anchor needs.
        if (adapter != null && adapter.getCount() > 0 && getWindowToken() != null) {
            suggestions.show();
        }
    }
}
