/*
 * Paints a drawable from the insetForeground attribute over the system-window inset areas of a
 * RelativeLayout, after its children. Once fitSystemWindows has stored a copy of the insets,
 * turned drawing on when a drawable exists and scheduled a redraw, draw fills a full-width top and
 * bottom strip and a left and right strip between them. The drawable's callback points at this
 * view only while it is attached.
 */
package com.mivorio.dev335074.app408184;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    /**
     * One Rect reused for every strip, avoiding an allocation per frame.
     */
    private Rect bounds = new Rect();
    private InsetsCallback insetsCallback;
    private Rect insets;
    private Drawable scrimDrawable;

    public interface InsetsCallback {
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrim(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrim(context, attrs, defStyle);
    }

    /**
     * Uses the ScrimInsetsFrameLayout styleable, so the insetForeground attribute is shared with
     * that layout. Nothing is drawn until fitSystemWindows supplies insets.
     */
    private void initScrim(Context context, AttributeSet attrs, int defStyle) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (attributes != null) {
            this.scrimDrawable = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            attributes.recycle();
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (this.insets != null && this.scrimDrawable != null) {
            int sc = canvas.save();
            // Offsets by the scroll position so the strips stay fixed to the view's edges.
            canvas.translate(getScrollX(), getScrollY());
            this.bounds.set(0, 0, width, this.insets.top);
            this.scrimDrawable.setBounds(this.bounds);
            this.scrimDrawable.draw(canvas);
            this.bounds.set(0, height - this.insets.bottom, width, height);
            this.scrimDrawable.setBounds(this.bounds);
            this.scrimDrawable.draw(canvas);
            // The left strip spans from the top inset to the height minus the bottom inset, e.g. y
            // 63 to 1794 for a 1920-high view with insets 63 and 126; a zero left inset makes it
            // empty.
            this.bounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.bounds);
            this.scrimDrawable.draw(canvas);
            this.bounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.bounds);
            this.scrimDrawable.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    /**
     * Returning true consumes the insets, so the children do not receive them.
     */
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        setWillNotDraw(this.scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        this.insetsCallback = callback;
    }
}
