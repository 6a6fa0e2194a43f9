/*
 * Shrinks a text view's font so its text fits on one line inside the padded area. The largest size
 * is the text size the view has when it is built, and the smallest comes from the minTextSize
 * attribute. Both text changes and width changes call refitText, which measures candidate sizes
 * with a separate TextPaint and applies the chosen size in pixels.
 */
package com.evnobex.customtextview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.evnobex.R;

public class AutoScaleTextView extends AppCompatTextView {

    /**
     * Pixels, truncated to int; getDimension returns the 10 default as is when the attribute is
     * unset.
     */
    private int size_min;
    private int size_max;

    private Context context;

    public AutoScaleTextView(Context context) {
        this(context, null);
    }

    public AutoScaleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.AutoScaleTextViewStyle);
    }

    public AutoScaleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoScaleTextView,
                defStyle, 0);

        // 最小字体大小,默认10
        size_min = (int) a.getDimension(R.styleable.AutoScaleTextView_minTextSize, 10);

        a.recycle();

        // Read once after super has applied the style, so later setTextSize calls from refitText
        // never raise the ceiling that each refit starts from.
        size_max = (int) getTextSize();
    }

    /**
     * Takes pixels and does not refit on its own; the new floor applies from the next text or
     * width change.
     */
    public void setSize_min(int size_min) {
        this.size_min = size_min;
    }

    /**
     * Does nothing when either dimension is zero or the text is empty. If the full size fits (<=)
     * it is restored; otherwise sizes count down one pixel at a time until one fits strictly (<).
     * For example, with size_max 40 and size_min 10, 39 is tried first and 11 last, so 11 is
     * applied even when nothing fits.
     */
    private void refitText(String text, int textWidth, int textHeight) {
        if (textWidth > 0 && textHeight > 0 && text != null && text.length() != 0) {
            float availableWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
            float availableHeight = textHeight - this.getPaddingTop() - this.getPaddingBottom();

            if (getFontWidth(size_max, text) <= availableWidth &&
                    getFontHeight(size_max) <= availableHeight) {
                // 默认字体大小已合适
                setTextSize(TypedValue.COMPLEX_UNIT_PX, size_max);
                return;
            }

            // 找到合适的字体大小,找不到时停在最小值之上
            int textSize_test = size_max;
            // The loop stops one above size_min, so size_min itself is never applied.
            while (textSize_test - size_min > 1) {
                textSize_test--;
                if (getFontWidth(textSize_test, text) < availableWidth &&
                        getFontHeight(textSize_test) < availableHeight) {
                    // 找到合适大小
                    break;
                }
            }

            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize_test);
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        // Before layout getWidth() is 0 and refitText returns early; onSizeChanged refits once a
        // width exists.
        refitText(text.toString(), this.getWidth(), this.getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A change of height alone keeps the current size.
        if (w != oldw) {
            refitText(this.getText().toString(), w, h);
        }
    }

    private float getFontHeight(int textSize_test) {
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(textSize_test);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Full line height from the lowest to the highest extent the font can draw, rounded up.
        return (float) Math.ceil(fm.bottom - fm.top);
    }

    private float getFontWidth(int textSize_test, String text) {
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(textSize_test);
        return textPaint.measureText(text);
    }

    //根据手机的分辨率从dp转成px
    public int dip2px(float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to nearest: 10 dp at density 2.0 gives 20.5, then
        // 20.
        return (int) (dpValue * scale + 0.5f);
    }
}
