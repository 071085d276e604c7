/*
 * Checks how ColumnGridLayoutManager sets its span count on a RecyclerView filling an Activity
 * under Robolectric screen qualifiers. The landscape test checks the count both when the manager
 * is attached before the view has a width and when it is attached after. The portrait test checks
 * that the count given to the constructor stays as it is.
 */
package com.lanteren.jordandev;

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
    /**
     * Attaches a fresh manager asking for 2 spans and idles the main looper so that layout runs
     * before the count is read.
     */
    private static ColumnGridLayoutManager laidOut(Activity activity, RecyclerView recyclerView) {
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager;
    }

    /**
     * Portrait columns are 360 / 2 = 180 wide; of 640 / 2..6, 640 / 4 = 160 comes closest.
     */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    public void landscapePicksSpanCountClosestToPortraitColumns() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recyclerView = new RecyclerView(activity);
        // Attached while the view still has no width, so the later assertion shows that the count
        // is reworked once the 640-wide layout happens.
        ColumnGridLayoutManager beforeLayout = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(beforeLayout);
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(640, recyclerView.getWidth());
        assertEquals(4, beforeLayout.getSpanCount());

        // A second manager attached to the already measured view must reach the same 4.
        assertEquals(4, laidOut(activity, recyclerView).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void portraitKeepsGivenSpanCount() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recyclerView = new RecyclerView(activity);
        // The view is laid out before any manager is attached, so only the one from laidOut
        // measures it.
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, laidOut(activity, recyclerView).getSpanCount());
    }
}
