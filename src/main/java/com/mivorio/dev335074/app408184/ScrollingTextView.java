/*
 * A TextView whose marquee keeps running: besides claiming focus, it forwards focus changes, for
 * the view and for its window, to super only when focus is gained.
 */
package com.mivorio.dev335074.app408184;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    // Always report focus so that marquee text keeps scrolling.
    @Override
    public boolean isFocused() {
        return true;
    }

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only gains reach super, so losing view focus never turns the marquee off.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    /**
     * Losing window focus is dropped for the same reason, while regaining it is passed on.
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
