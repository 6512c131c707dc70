package com.mivorio.dev335074.app408184;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio. The available space can first be
 * capped at a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	
	private final double widthRatio;
	private final double heightRatio;
	private final int parentId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// adjust is a bit set: bit 1 adjusts width and bit 2 adjusts height, so a value of 3
		// adjusts both.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1; 
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		
		// With no ancestor named, the ancestor cap below is skipped.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		@SuppressWarnings("unused")
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);			// may not need
		@SuppressWarnings("unused")
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);			// may not need
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		double width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		// The cap applies only when a ratio differs from 1.0. Example: ancestor width 400,
		// widthRatio 0.5 and padding 20 give maxWidth 180.
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// have to limit width or height or both as set
			// first find the ancestor with the given id to get its dimensions
			View parent = (View)this.getParent();
			while (parent != null) {
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						// A layout width of 0 or less (match_parent or wrap_content) falls back to
						// the measured width, which may be from the previous pass.
						double innerWidth = params.width <= 0 ? parent.getMeasuredWidth() : params.width;
						double innerHeight = params.height <= 0 ? parent.getMeasuredHeight() : params.height;
						double maxWidth = innerWidth * widthRatio - horizontalPadding;
						double maxHeight = innerHeight * heightRatio - verticalPadding;
						// A non-positive limit, where ratio times size is below the padding, is
						// ignored instead of forcing the size to zero.
						if (maxWidth > 0 && width > maxWidth) {
							width = maxWidth;
						}
						if (maxHeight > 0 && height > maxHeight) {
							height = maxHeight;
						}
					}
					// Only the nearest ancestor with the id counts. If none matches, the size
					// stays uncapped.
					break;
				}
				parent = (View)parent.getParent();
			}
		}
		
		Drawable drawable = this.getDrawable();
		if (drawable != null) {
			if (adjustWidth && adjustHeight) {
				final double drawableWidth = drawable.getIntrinsicWidth();
				final double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableWidth > 0 && drawableHeight > 0) {
					// Math.abs keeps the scale positive when the padding exceeds the spec size.
					final double xRatio = Math.abs(width / drawableWidth);
					final double yRatio = Math.abs(height / drawableHeight);
					// The smaller scale makes the image fit both axes. Example: 300x200 space and
					// a 100x100 drawable give scale 2 and a size of 200x200.
					final double scaleRatio = Math.min(xRatio, yRatio);
					// Adding 0.5 before the (int) cast rounds positive values to the nearest
					// pixel.
					width = drawableWidth * scaleRatio + 0.5;		// set up for int round
					height = drawableHeight * scaleRatio + 0.5;		// set up for int round
					
					// now the outer set width and height
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)width + horizontalPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)height + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					// fallback default image handler
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				// keep the height the amount the width has been reduced
				final double drawableWidth = drawable.getIntrinsicWidth();
				// Drawables without an intrinsic size report -1, so they fall back to default
				// measuring.
				if (drawableWidth > 0) {
					final double drawableHeight = drawable.getIntrinsicHeight();
					// Only the height is derived. Example: width 200 and a 400x300 drawable give
					// height 150.
					height = width * drawableHeight / drawableWidth + 0.5;		// set up for int round
					// now the capped outer width and calculated height
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)width + horizontalPadding, widthMode), MeasureSpec.makeMeasureSpec((int)height + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					// fallback default image handler
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				// keep the width the amount the height has been reduced
				final double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0) {
					final double drawableWidth = drawable.getIntrinsicWidth();
					// Only the width is derived from the height. The height spec keeps its mode with
					// the capped height.
					width = height * drawableWidth / drawableHeight + 0.5;		// set up for int round
					// now the calculated width and capped outer height
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)width + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)height + verticalPadding, heightMode));
				} else {
					// fallback default image handler
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// fallback default image handler
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// fallback default image handler
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
	}
}
