/*
 * Builds a NativeAd message that lives only in memory. It carries a user message created with id
 * -1, and both persist overrides return null without writing anything.
 */
package com.elbedor.android.lib.hub.entities;

import android.content.ContentResolver;
import android.net.Uri;

import java.util.Date;

public class HubNativeAdMessage extends HubMessage {
    public HubNativeAdMessage() {
        super(MessageType.NativeAd, new HubNativeAdUserMessage());
    }

    @Override
    public Uri persist(ContentResolver cr, Date syncAndModDate) {
        return null;
    }

    private static class HubNativeAdUserMessage extends HubUserMessage {
        private HubNativeAdUserMessage() {
            super(-1L);
        }

        @Override
        public Uri persist(ContentResolver cr, Date syncAndModDate) {
            return null;
        }
    }

}
