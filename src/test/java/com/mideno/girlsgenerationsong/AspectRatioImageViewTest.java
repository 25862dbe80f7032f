/*
 * Robolectric test of AspectRatioImageView's measuring. It builds the view from attributes with a
 * 200x100 drawable inside a 400x400 FrameLayout, measures it under given specs, and checks the
 * measured size. In every case the expected size keeps the image's 2:1 ratio, and only the fit
 * attribute and the ratio view decide which bound applies.
 */
package com.mideno.girlsgenerationsong;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/** Measures a view showing a 200x100 image, in a 400x400 parent with the ratio view's id. */
	private static AspectRatioImageView measured(AttributeSet attrs, int widthSpec, int heightSpec) {
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(200);
		image.setIntrinsicHeight(100);
		view.setImageDrawable(image);
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		// Gives the parent the id that the ratioView attribute names in the last case.
		parent.setId(R.id.playlist);
		parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		parent.addView(view);
		// The view is measured directly, with no layout pass, so only the specs and attributes
		// decide the result.
		view.measure(widthSpec, heightSpec);
		return view;
	}

	private static void assertSize(int width, int height, AspectRatioImageView view) {
		assertEquals(width, view.getMeasuredWidth());
		assertEquals(height, view.getMeasuredHeight());
	}

	@Test
	public void measuresToTheImageRatioWithinTheRatioView() {
		// EXACTLY fixes that dimension; AT_MOST sets only an upper bound.
		int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
		int atMost300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
		int exactly100 = MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY);
		int atMost1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);

		// With fit=width and the width fixed at 300, the height is expected to be 150 (300 / 2),
		// well under the 1000 limit.
		assertSize(300, 150, measured(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width").build(),
				exactly300, atMost1000));
		// With fit=height and the height fixed at 100, the width is expected to be 200 (100 * 2),
		// even though up to 1000 is allowed.
		assertSize(200, 100, measured(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "height").build(),
				atMost1000, exactly100));
		// With both dimensions at most 300, 300x150 is the largest 2:1 box that fits inside
		// 300x300.
		assertSize(300, 150, measured(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width|height").build(),
				atMost300, atMost300));
		// The ratio view limits the width to 400 * 0.5
		assertSize(200, 100, measured(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width|height")
				.addAttribute(R.attr.ratioView, "@id/playlist").addAttribute(R.attr.widthRatio, "0.5").build(),
				atMost300, atMost300));
	}
}
