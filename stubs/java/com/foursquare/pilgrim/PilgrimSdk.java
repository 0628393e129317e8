package com.foursquare.pilgrim;

import android.content.Context;

/**
 * Stand-in for the Foursquare Pilgrim visit-detection SDK (com.foursquare.pilgrim.PilgrimSdk).
 * The location-marketing service is not rebuilt: this keeps the configuration it is given and
 * whether it was started, so a test or the start can read it back; it detects no visits and
 * sends nothing.
 */
public class PilgrimSdk {

    public enum LogLevel {
        DEBUG, INFO, ERROR
    }

    public static class Builder {
        private final Context context;
        private String consumerKey;
        private String consumerSecret;
        private LogLevel logLevel = LogLevel.ERROR;
        private PilgrimNotificationHandler notificationHandler;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder consumer(String key, String secret) {
            this.consumerKey = key;
            this.consumerSecret = secret;
            return this;
        }

        public Builder logLevel(LogLevel level) {
            this.logLevel = level;
            return this;
        }

        public Builder notificationHandler(PilgrimNotificationHandler handler) {
            this.notificationHandler = handler;
            return this;
        }
    }

    private static Builder configuration;
    private static boolean started;

    private PilgrimSdk() {
    }

    public static synchronized void with(Builder builder) {
        configuration = builder;
    }

    public static synchronized void start(Context context) {
        if (configuration == null) {
            throw new IllegalStateException("PilgrimSdk.with(builder) must be called before start()");
        }
        started = true;
    }

    // ---- read-back for tests and the start ----

    public static synchronized boolean isStarted() {
        return started;
    }

    public static synchronized String getConsumerKey() {
        return configuration != null ? configuration.consumerKey : null;
    }

    public static synchronized LogLevel getLogLevel() {
        return configuration != null ? configuration.logLevel : null;
    }

    public static synchronized PilgrimNotificationHandler getNotificationHandler() {
        return configuration != null ? configuration.notificationHandler : null;
    }
}
