package com.PrideZo.dirchihaja;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The grid's column count on a RecyclerView in an activity's window. */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    @Test
    @Config(qualifiers = "w1800dp-h1200dp-land-mdpi")
    public void wideScreenPicksCountNearestBasePanelColumnWidth() {
        // Base panel width 1200 px (the shorter side): 400 px per column at the default 3.
        // 1800 px wide: 3 -> 600, 4 -> 450, 5 -> 360, 6 -> 300 px; 360 is nearest, so 5.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Laid out only after it is attached: counted once the layout is done.
        RecyclerView attachedFirst = new RecyclerView(activity);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 3);
        attachedFirst.setLayoutManager(grid);
        activity.setContentView(attachedFirst);
        // Idling runs the layout pass.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1800, attachedFirst.getWidth());
        assertEquals(5, grid.getSpanCount());

        // Already laid out when the grid is set: counted at once.
        RecyclerView laidOut = new RecyclerView(activity);
        activity.setContentView(laidOut);
        // Laid out before any layout manager is set.
        shadowOf(Looper.getMainLooper()).idle();
        ColumnGridLayoutManager later = new ColumnGridLayoutManager(activity, 3);
        laidOut.setLayoutManager(later);
        assertEquals(5, later.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w600dp-h1000dp-port-mdpi")
    public void narrowScreenKeepsDefaultCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(grid);
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(600, recyclerView.getWidth());
        assertEquals(3, grid.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void attachedAgainRecountsFromCreatedCount() {
        // Base panel width 800 px: 400 px per column at the default 2, so 1280 px gives 3.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(grid);
        // Both attaches must give 3. Recounting from 3 would give 800/3 = 267 px per column, and
        // 1280 px would then pick 5.
        for (int attach = 0; attach < 2; attach++) {
            activity.setContentView(recyclerView);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(3, grid.getSpanCount());
            activity.setContentView(new View(activity));
        }

        // The screen turns narrow: back to the created count.
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-port-mdpi");
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.getSpanCount());
    }
}
