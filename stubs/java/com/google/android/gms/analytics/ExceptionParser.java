package com.google.android.gms.analytics;

/**
 * Stand-in for Google Analytics' ExceptionParser interface (com.google.android.gms.analytics):
 * turns an uncaught exception into the description sent with an exception hit.
 */
public interface ExceptionParser {

    String getDescription(String threadName, Throwable t);
}
