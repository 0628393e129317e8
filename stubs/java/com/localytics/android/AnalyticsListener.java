package com.localytics.android;

import java.util.Map;

/**
 * Stand-in for the Localytics analytics SDK's listener interface
 * (com.localytics.android.AnalyticsListener): the callbacks the SDK stand-in makes when a session
 * opens or closes and when an event is tagged.
 */
public interface AnalyticsListener {

    void localyticsSessionWillOpen(boolean isFirst, boolean isUpgrade, boolean isResume);

    void localyticsSessionDidOpen(boolean isFirst, boolean isUpgrade, boolean isResume);

    void localyticsSessionWillClose();

    void localyticsDidTagEvent(String eventName, Map<String, String> attributes, long customerValueIncrease);
}
