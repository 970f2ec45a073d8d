package com.ixrerio.hassouneh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private ColumnGridLayoutManager showGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        activity.setContentView(recyclerView);
        // attached before its first layout: its width is 0 until the layout pass has run
        assertEquals(0, recyclerView.getWidth());
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void wideLayoutHeldSideways_getsMoreColumnsOnceLaidOut() {
        // screen upright 800 px / 2 = 400 per column; 1280 / 3 = 426 is the closest
        assertEquals(3, showGrid().getSpanCount());
    }

    @Test
    public void narrowLayout_keepsTheBaseCount() {
        assertEquals(2, showGrid().getSpanCount());
    }
}
