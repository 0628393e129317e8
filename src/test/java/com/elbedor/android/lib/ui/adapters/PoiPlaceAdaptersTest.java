package com.elbedor.android.lib.ui.adapters;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.entities.HubTip;
import com.elbedor.android.lib.hub.entities.ImageObject;
import com.elbedor.android.lib.ui.UiTestSupport;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PoiPlaceAdaptersTest {

    @Before
    public void setUp() throws Exception {
        UiTestSupport.setUp();
    }

    /** The photo preview labels its last cell "+N" only when photos are left over, once per cell. */
    @Test
    public void photoPreviewCountsTheRest() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        PoiPopularPhotosAdapter three = new PoiPopularPhotosAdapter(RuntimeEnvironment.getApplication(), photos(3), true);
        assertTrue(UiTestSupport.findTexts(three.getView(2, null, parent), "+0").isEmpty());

        PoiPopularPhotosAdapter five = new PoiPopularPhotosAdapter(RuntimeEnvironment.getApplication(), photos(5), true);
        View cell = five.getView(2, null, parent);
        cell = five.getView(2, cell, parent);
        assertEquals(1, UiTestSupport.findTexts(cell, "+2").size());
        // the same cell reused for a first photo shows no label
        assertTrue(UiTestSupport.findTexts(five.getView(0, cell, parent), "+2").isEmpty());
    }

    /** A tip whose author has no name shows without an initial, one without a photo without it, instead of failing. */
    @Test
    public void tipWithoutAuthorNameOrPhoto() {
        ArrayList<HubTip> tips = new ArrayList<>();
        tips.add(new Gson().fromJson("{\"text\":\"Go early\",\"userName\":\"\",\"userPhotoUrl\":\"http://image2.maps.example/user/1.png\"}", HubTip.class));
        tips.add(new Gson().fromJson("{\"text\":\"Go late\",\"userName\":\"Ann\"}", HubTip.class));
        PoiUserTipsAdapter adapter = new PoiUserTipsAdapter(RuntimeEnvironment.getApplication(), tips, new HashMap<String, Object>());
        View row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals("Go early", ((TextView) row.findViewById(R.id.tv_tip)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.tv_user_default_profile)).getText().toString());
        row = adapter.getView(1, row, new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals("Go late", ((TextView) row.findViewById(R.id.tv_tip)).getText().toString());
    }

    private static List<ImageObject> photos(int n) {
        List<ImageObject> photos = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            photos.add(new Gson().fromJson("{\"imageId\":" + i + "}", ImageObject.class));
        }
        return photos;
    }
}
