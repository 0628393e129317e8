package com.elbedor.android.lib.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbedor.android.host.HubStandIn;
import com.elbedor.android.host.StandInServer;
import com.elbedor.android.lib.CommonTestSupport;
import com.elbedor.android.lib.maps.MapsTestSupport;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared set-up of the screen tests: fresh singletons, the stand-in servers, and finding views by
 * their text.
 */
public final class UiTestSupport {

    private UiTestSupport() {
    }

    public static void setUp() throws Exception {
        CommonTestSupport.resetSingletons();
        MapsTestSupport.resetSingletons();
        HubStandIn.register(StandInServer.start());
    }

    /** The shown views under root whose text equals the given one. */
    public static List<TextView> findTexts(View root, CharSequence text) {
        List<TextView> found = new ArrayList<>();
        collect(root, text.toString(), found);
        return found;
    }

    /** The one shown view under root with that text, clicked. */
    public static void clickText(View root, CharSequence text) {
        List<TextView> found = findTexts(root, text);
        if (found.isEmpty()) {
            throw new AssertionError("no view shows \"" + text + "\"");
        }
        View v = found.get(0);
        while (v != null && !v.hasOnClickListeners()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null) {
            throw new AssertionError("nothing to click for \"" + text + "\"");
        }
        v.performClick();
    }

    private static void collect(View v, String text, List<TextView> found) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            found.add((TextView) v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), text, found);
            }
        }
    }
}
