/*
 * Robolectric tests of how AspectRatioImageView measures itself. Each view holds a 200x100
 * drawable, a ratio of 2:1, and is measured against an exact 300x300 spec. The tests compare the
 * resulting size, written as "WxH", with what the aspectFlags attribute asks for.
 */
package com.Evnotro.Dj2020;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A view with these attributes holding a 200x100 drawable. */
    private static AspectRatioImageView view(Context context, AttributeSetBuilder attributes) {
        AspectRatioImageView view = new AspectRatioImageView(context, attributes.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /** Measures the view in a 300x300 space. */
    private static String measure(AspectRatioImageView view) {
        // Both specs are EXACTLY 300, so any size other than 300x300 comes from the view's own
        // adjustment.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static String measure(String flags) {
        // Builds the view from the application context, outside any window, with aspectFlags as
        // its only attribute.
        return measure(view(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, flags)));
    }

    @Test
    public void sizesTheSidesItsFlagsAdjustFromTheDrawableRatio() {
        // adjustWidth keeps the width of 300 and derives the height as 300*100/200 = 150.
        // adjustHeight keeps the height of 300 and derives the width as 300*200/100 = 600, beyond
        // the 300 spec. With both flags set, the result equals the width-based one.
        assertEquals("300x150", measure("adjustWidth"));
        assertEquals("600x300", measure("adjustHeight"));
        assertEquals("300x150", measure("adjustWidth|adjustHeight"));
    }

    @Test
    public void aParentIdOfNoAncestorOfAShownViewLeavesTheSpaceUncapped() {
        // setup drives the activity through its lifecycle so the view can be attached to a window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = view(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, "adjustWidth")
                .addAttribute(R.attr.parentId, "@id/toolbar").addAttribute(R.attr.widthRatio, "0.5"));
        activity.setContentView(view);
        // No toolbar is an ancestor of the view here, so the widthRatio of 0.5 has nothing to
        // apply to and the result equals the plain adjustWidth case.
        assertEquals("300x150", measure(view));
    }
}
