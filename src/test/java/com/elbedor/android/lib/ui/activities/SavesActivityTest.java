package com.elbedor.android.lib.ui.activities;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.allavel.libs.undobar.UndoBar;
import com.elbedor.android.lib.CommonTestSupport;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.ui.UiTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SavesActivityTest {

    @Before
    public void setUp() throws Exception {
        UiTestSupport.setUp();
    }

    /** A saved place swiped off the list is unsaved; Undo saves it again and the list shows it again. */
    @Test
    public void swipeDeletesASaveAndUndoRestoresIt() throws Exception {
        String[] names = {"Bakery", "Bookshop"};
        for (int i = 0; i < names.length; i++) {
            Place pin = UiTestSupport.hubPlace(601 + i, names[i], 10.0, 10.0 + i / 100.0, "elb_cafes");
            pin.setSaved(true);
            pin.persist(RuntimeEnvironment.getApplication().getContentResolver());
        }
        final SavesActivity saves = Robolectric.buildActivity(SavesActivity.class,
                SavesActivity.getShowSavesIntent(RuntimeEnvironment.getApplication(), null, null)).setup().get();
        waitForRows(saves, 2);

        ListView list = (ListView) saves.findViewById(R.id.fragment_saves_lv_observable);
        View row = list.getChildAt(0);
        String swiped = ((Place) list.getItemAtPosition(0)).getLocalizedName();
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        float x = at[0] + 5;
        float y = at[1] + row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x + i * list.getWidth() * 0.08f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x + list.getWidth() * 0.8f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(1, PlaceFactory.querySaved(saves.getContentResolver()).size());
        waitForRows(saves, 1);
        assertTrue(UndoBar.getCurrent().getMessage().toString().contains(swiped));

        UndoBar.getCurrent().undo();
        assertEquals(2, PlaceFactory.querySaved(saves.getContentResolver()).size());
        waitForRows(saves, 2);
    }

    private static void waitForRows(final SavesActivity saves, final int rows) throws Exception {
        CommonTestSupport.waitFor(rows + " saved places", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) saves.findViewById(R.id.fragment_saves_lv_observable);
                // the worldwide footer is a row of its own
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() == rows + 1;
            }
        });
    }
}
