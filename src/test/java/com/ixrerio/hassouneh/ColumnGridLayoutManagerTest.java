/*
 * Checks that ColumnGridLayoutManager sets its column count from the width it gets during layout.
 * On the default screen it keeps the base count. On a wide landscape screen it adds columns, and
 * being attached again must reach the same count rather than grow from the last result.
 */
package com.ixrerio.hassouneh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * setup() takes the activity through create, start and resume, so content can be set at once.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecyclerView recyclerView = new RecyclerView(activity);

    private ColumnGridLayoutManager showGrid() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        activity.setContentView(recyclerView);
        // attached before its first layout: its width is 0 until the layout pass has run
        assertEquals(0, recyclerView.getWidth());
        // Running the main looper lets the layout pass happen, which is when the count is worked
        // out.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void wideLayoutHeldSideways_getsMoreColumnsOnceLaidOut() {
        // screen upright 800 px / 2 = 400 per column; 1280 / 3 = 426 is the closest
        ColumnGridLayoutManager manager = showGrid();
        assertEquals(3, manager.getSpanCount());

        // attached again, it counts from the base of 2 once more, not from the 3 it computed
        activity.setContentView(new FrameLayout(activity));
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void narrowLayout_keepsTheBaseCount() {
        // The default test screen is not wide enough to add a column, so the base of 2 stays.
        assertEquals(2, showGrid().getSpanCount());
    }
}
