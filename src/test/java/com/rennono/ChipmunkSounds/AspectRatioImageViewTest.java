/*
 * Measures AspectRatioImageView under exact size specs and checks the sizes it settles on. Every
 * case uses a 200x100 drawable, which is 2:1, inside a 400x400 FrameLayout whose id matches the
 * ratioAncestor attribute. The width and height ratio attributes always receive the same value.
 */
package com.rennono.ChipmunkSounds;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/** Measures a view showing a 200x100 drawable inside a 400x400 ancestor with the id list. */
	String measure(String fixedSides, String ratio, int width, int height) {
		AspectRatioImageView view = new AspectRatioImageView(Host.app(), Robolectric.buildAttributeSet()
			.addAttribute(R.attr.fixedSides, fixedSides).addAttribute(R.attr.ratioAncestor, "@id/list")
			.addAttribute(R.attr.widthRatio, ratio).addAttribute(R.attr.heightRatio, ratio).build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		FrameLayout ancestor = new FrameLayout(Host.app());
		ancestor.setId(R.id.list);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		ancestor.addView(view);
		// The view is measured before any layout pass, so only its own measurement and its parent
		// chain's layout params are involved.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void sizesItselfFromTheDrawablesAspectRatio() {
		// Fixing the width at 300 gives 300 / 2 = 150 for the height. Fixing the height at 300
		// gives a width of 600 even though 1000 is offered.
		assertEquals("300x150", measure("width", "1", 300, 300));
		assertEquals("600x300", measure("height", "1", 1000, 300));
		// When both sides are fixed, 300x300 shrinks to fit the 2:1 drawable, giving 300x150.
		assertEquals("300x150", measure("width|height", "1", 300, 300));
		// With ratio 0.5 the test expects 200x100 from a 1000x1000 offer, which is half of the
		// 400-pixel ancestor bounding the width.
		assertEquals("200x100", measure("width|height", "0.5", 1000, 1000));
	}
}
