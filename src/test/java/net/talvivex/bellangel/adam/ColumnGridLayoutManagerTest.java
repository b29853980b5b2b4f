/*
 * Checks under Robolectric that ColumnGridLayoutManager, built with a span count of 2, shows 3
 * columns on a large landscape screen and keeps 2 on the default screen. layOut builds a started
 * activity, hangs a RecyclerView with the manager on it and lets layout run before a test reads
 * the span count.
 */
package net.talvivex.bellangel.adam;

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
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private Activity activity;
    private RecyclerView recyclerView;

    private ColumnGridLayoutManager layOut() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        // Runs the main looper's queued work, so attaching and laying out the recycler view have
        // happened before getSpanCount is read.
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager;
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-large-land")
    public void largeScreenGetsMoreColumns() {
        ColumnGridLayoutManager layoutManager = layOut();
        assertEquals(3, layoutManager.getSpanCount());

        // Attached again, as when a page comes back, it keeps the count.
        activity.setContentView(new View(activity));
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, layoutManager.getSpanCount());
    }

    @Test
    public void normalScreenKeepsTheSpanCount() {
        // Without the qualifiers above, the screen is the default one and the count passed in, 2,
        // is kept.
        assertEquals(2, layOut().getSpanCount());
    }
}
