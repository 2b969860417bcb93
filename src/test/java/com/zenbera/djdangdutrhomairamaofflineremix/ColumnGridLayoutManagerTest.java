/*
 * Checks how ColumnGridLayoutManager, built with 3 columns, sets its span count on a RecyclerView
 * 1000 px wide. The count stays 3 until a layout pass has run on the main looper, then becomes 8,
 * and reattaching at the same width keeps 8.
 */
package com.zenbera.djdangdutrhomairamaofflineremix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The screen is 360 px wide (mdpi), so 3 given columns aim at 120 px each. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-mdpi")
public class ColumnGridLayoutManagerTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own fully set-up activity to
     * host the view.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** 1000 px wide: 7 spans give 142, 8 give 125 and 9 give 111, so 8 come closest to 120. */
    private void showWide(RecyclerView recyclerView) {
        // Replaces the activity's content with the view, so showing it again puts it through a new
        // layout at the same width.
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1000, 100));
    }

    /** Lays the view out 1000 px wide, then gives it a manager of 3 columns. */
    private ColumnGridLayoutManager setOnLaidOutView(RecyclerView recyclerView) {
        showWide(recyclerView);
        // Idling runs the pending layout, so the view already has its width when the manager is
        // attached.
        shadowOf(Looper.getMainLooper()).idle();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        return manager;
    }

    @Test
    public void laidOutViewWiderThanScreenGetsClosestSpanCount() {
        assertEquals(8, setOnLaidOutView(new RecyclerView(activity)).getSpanCount());
    }

    @Test
    public void attachingAgainAtTheSameWidthKeepsTheSpanCount() {
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = setOnLaidOutView(recyclerView);

        ((ViewGroup) recyclerView.getParent()).removeView(recyclerView);
        showWide(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(8, manager.getSpanCount());
    }

    @Test
    public void viewNotLaidOutKeepsGivenCountUntilLayout() {
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        showWide(recyclerView);

        // No layout has run yet, so the count is still the one passed to the constructor.
        assertEquals(3, manager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, manager.getSpanCount());
    }
}
