package com.ixdaren.jah.khalib;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final View layout = LayoutInflater.from(RuntimeEnvironment.getApplication())
            .inflate(R.layout.aspect_ratio_views, null);

    /** Measures the view holding a drawable of the given size, and returns "width x height". */
    private String measure(int id, int drawableWidth, int drawableHeight, int width, int height) {
        AspectRatioImageView view = layout.findViewById(id);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void fitWidthTakesTheHeightFromTheDrawablesRatio() {
        assertEquals("300x200", measure(R.id.fit_width, 600, 400, 300, 1000));
    }

    @Test
    public void fitHeightTakesTheWidthFromTheDrawablesRatio() {
        assertEquals("300x200", measure(R.id.fit_height, 600, 400, 1000, 200));
    }

    @Test
    public void fitBothFitsTheWholeDrawableInsideThePadding() {
        // Content 400x300 less 20 padding each way: 380/200 and 280/100 give the scale 1.9.
        assertEquals("400x210", measure(R.id.fit_both, 200, 100, 400, 300));
    }

    @Test
    public void anAncestorWithTheTargetIdCapsTheSizeByItsRatios() {
        // The 1000x800 target at ratio 0.5 leaves 500x400 for a 600x400 drawable.
        assertEquals("500x333", measure(R.id.capped, 600, 400, 2000, 2000));
        // With both ratios left at 1 the 400x300 target caps at its own size.
        assertEquals("400x267", measure(R.id.capped_at_full_size, 600, 400, 2000, 2000));
    }

    @Test
    public void aTargetIdThatNoAncestorHasLeavesTheSizeUncappedInAWindow() {
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(layout);
        assertEquals("2000x1333", measure(R.id.target_not_an_ancestor, 600, 400, 2000, 2000));
    }
}
