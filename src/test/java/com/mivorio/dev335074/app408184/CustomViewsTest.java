/*
 * Checks two custom views by measuring and drawing them: AspectRatioImageView's measured size
 * under different adjust and ratio attributes, and the pixels ScrimInsetsFrameLayout paints around
 * its insets. Native graphics mode makes drawing into a Bitmap real, so getPixel returns the
 * painted colours.
 */
package com.mivorio.dev335074.app408184;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {
    /**
     * A started activity supplies the context and resources for the views and drawables.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * An EXACTLY spec, so each measure call offers the view exactly that size.
     */
    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewKeepsItsDrawableRatioWithinTheCappedParent() {
        AspectRatioImageView free = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").build());
        free.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        // The 100 by 50 drawable has a 2:1 ratio, so the full 300 width gives a height of 300 * 50
        // / 100 = 150.
        free.measure(exactly(300), exactly(300));
        assertEquals(300, free.getMeasuredWidth());
        assertEquals(150, free.getMeasuredHeight());

        FrameLayout parent = new FrameLayout(activity);
        // Matches the parentId attribute below, which ties the view to this parent.
        parent.setId(android.R.id.content);
        AspectRatioImageView capped = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").addAttribute(R.attr.parentId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        capped.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        parent.addView(capped);
        // The parent itself is never measured; the expected 200 is these layout params' 400 times
        // widthRatio 0.5, and the 2:1 ratio then gives a height of 100.
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        capped.measure(exactly(300), exactly(300));
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());

        // One adjusted side: the capped side is kept as well as the one derived from it
        AspectRatioImageView width = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width").addAttribute(R.attr.parentId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        width.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        AspectRatioImageView height = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "height").addAttribute(R.attr.parentId, "@android:id/content")
                .addAttribute(R.attr.heightRatio, "0.5").build());
        height.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(50, 100, Bitmap.Config.ARGB_8888)));
        parent.removeAllViews();
        parent.addView(width);
        parent.addView(height);
        width.measure(exactly(300), exactly(300));
        height.measure(exactly(300), exactly(300));
        // Width-only: capped at 200, with height 100 from the 2:1 drawable. Height-only:
        // heightRatio 0.5 of 400 caps the height at 200, and the 50 by 100 drawable gives a width
        // of 100.
        assertEquals(200, width.getMeasuredWidth());
        assertEquals(100, width.getMeasuredHeight());
        assertEquals(100, height.getMeasuredWidth());
        assertEquals(200, height.getMeasuredHeight());
    }

    @Test
    public void scrimInsetsLayoutPaintsOnlyTheInsets() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build());
        // Insets of 10 at the top and 20 at the bottom, none at the sides.
        layout.fitSystemWindows(new Rect(0, 10, 0, 20));
        layout.measure(exactly(100), exactly(100));
        layout.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // y=5 lies in the top 10 rows and y=90 in the bottom 20 rows (80 to 99), so both are red;
        // y=50 is content and stays transparent.
        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
        assertEquals(Color.RED, bitmap.getPixel(50, 90));
    }
}
