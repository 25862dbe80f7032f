package com.mideno.girlsgenerationsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@link ImageView} which resizes itself to keep the aspect ratio of the image it displays. At
 * least one dimension (width or height) is reset to the size needed to exactly accommodate the
 * image without changing the aspect ratio, optionally limited by the scaled size of an ancestor
 * view (the ratio view).
 */
public class AspectRatioImageView extends ImageView {

	/** true to fit the image to the available width. */
	private final boolean useWidthRatio;

	/** true to fit the image to the available height. */
	private final boolean useHeightRatio;

	/** The id of an ancestor view whose size, scaled by the ratios, limits the size of this view. */
	private final int ratioViewId;

	/** Factor applied to the ratio view's width. */
	private final double widthRatio;

	/** Factor applied to the ratio view's height. */
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Load attributes
		final TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit value 1 of fit turns on width fitting and bit value 2 turns on height fitting. A
		// value of 3 turns on both, and 0 leaves measuring to ImageView.
		this.useWidthRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
		this.useHeightRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
		this.ratioViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioView, View.NO_ID);
		this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		// Both factors default to 1.
		this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		typedArray.recycle();
	}

	/**
	 * @see android.widget.ImageView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int hPadding = getPaddingLeft() + getPaddingRight();
		final int vPadding = getPaddingTop() + getPaddingBottom();

		double usedWidth = widthSize - hPadding;
		double usedHeight = heightSize - vPadding;

		// Limit the used size by the scaled size of the ratio view, searched among the ancestors
		if (this.ratioViewId != View.NO_ID && (this.widthRatio != 1 || this.heightRatio != 1)) {
			ViewParent parent = getParent();
			View v = (parent instanceof View) ? (View) parent : null;
			while (v != null) {
				if (v.getId() == this.ratioViewId) {
					ViewGroup.LayoutParams params = v.getLayoutParams();
					if (params != null) {
						// A positive layout size is taken as given. MATCH_PARENT or WRAP_CONTENT
						// falls back to the measured size. Example: width 400, factor 0.5, padding
						// 20 gives a limit of 180.
						double w = ((params.width > 0) ? params.width : v.getMeasuredWidth()) * this.widthRatio - hPadding;
						double h = ((params.height > 0) ? params.height : v.getMeasuredHeight()) * this.heightRatio - vPadding;
						// A non-positive limit is ignored, and a limit can only shrink the used
						// size, never grow it.
						if (w > 0 && usedWidth > w) {
							usedWidth = w;
						}
						if (h > 0 && usedHeight > h) {
							usedHeight = h;
						}
					}
					// Only the nearest ancestor with the id is considered.
					break;
				}
				parent = v.getParent();
				v = (parent instanceof View) ? (View) parent : null;
			}
		}

		// Fit the image to the used width or height
		Drawable d = getDrawable();
		if (d != null) {
			if (this.useWidthRatio && this.useHeightRatio) {
				final double intrinsicWidth = d.getIntrinsicWidth();
				final double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					final double xRatio = Math.abs(usedWidth / intrinsicWidth);
					final double yRatio = Math.abs(usedHeight / intrinsicHeight);
					// The smaller ratio keeps the whole image inside both limits. Example: used
					// 300x200 with a 100x100 image gives ratios 3 and 2, so the content is 200x200
					// plus padding.
					final double scaledRatio = Math.min(xRatio, yRatio);

					// Snap the width/height to eliminate fuzzing
					final int w = (int) (intrinsicWidth * scaledRatio + 0.5) + hPadding;
					final int h = (int) (intrinsicHeight * scaledRatio + 0.5) + vPadding;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
					return;
				}
			} else if (this.useWidthRatio) {
				// Only use width ratio
				// Snap the height to eliminate fuzzing
				final double dw = d.getIntrinsicWidth();
				if (dw > 0) {
					final double dh = d.getIntrinsicHeight();
					// Example: used width 300 with a 200x100 image gives height 150 plus vertical
					// padding. The width spec is passed on unchanged.
					final double ratio = usedWidth * dh / dw;
					final int h = (int) (ratio + 0.5) + vPadding;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
					return;
				}
			} else if (this.useHeightRatio) {
				// Only use height ratio
				// Snap the width to eliminate fuzzing
				final double dh = d.getIntrinsicHeight();
				if (dh > 0) {
					final double dw = d.getIntrinsicWidth();
					final double ratio = usedHeight * dw / dh;
					final int w = (int) (ratio + 0.5) + hPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}
			} else {
				// Defer to super.onMeasure(int, int)
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
		}
		// Defer to super.onMeasure(int, int)
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
