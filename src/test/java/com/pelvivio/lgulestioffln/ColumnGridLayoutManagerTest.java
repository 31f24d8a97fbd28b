/*
 * Tests how ColumnGridLayoutManager picks its span count inside a RecyclerView attached to a
 * Robolectric activity. It covers landscape and portrait, with the screen size set by the Config
 * qualifiers.
 */
package com.pelvivio.lgulestioffln;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    FrameLayout content;
    RecyclerView recyclerView;

    ColumnGridLayoutManager showGrid(int spanCount) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = new FrameLayout(activity);
        recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, spanCount);
        recyclerView.setLayoutManager(layoutManager);
        content.addView(recyclerView);
        activity.setContentView(content);
        // Idling the main looper lets the pending layout run before the span count is read.
        ServiceTestSupport.idle();
        return layoutManager;
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void inLandscapeItemsKeepTheirPortraitWidth() {
        ColumnGridLayoutManager layoutManager = showGrid(2);
        // Portrait items are 360 / 2 = 180 wide; 640 / 4 = 160 comes closest.
        assertEquals(4, layoutManager.getSpanCount());
        // Detaching and attaching the view again must leave the span count at 4.
        content.removeView(recyclerView);
        content.addView(recyclerView);
        ServiceTestSupport.idle();
        assertEquals(4, layoutManager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    public void inPortraitTheGivenSpanCountStays() {
        // In portrait the given count is kept as it is.
        assertEquals(3, showGrid(3).getSpanCount());
    }
}
