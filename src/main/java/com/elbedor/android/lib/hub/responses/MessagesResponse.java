/*
 * Carries a list of hub messages together with the timestamp inherited from TimestampResponse.
 * Gson fills the exposed messages field, and toString shows only the messages, not the timestamp.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.HubMessage;

import java.util.ArrayList;

public class MessagesResponse extends TimestampResponse {
    @Expose
    private ArrayList<HubMessage> messages;

    public ArrayList<HubMessage> getMessages() {
        return messages;
    }

    public void setMessages(ArrayList<HubMessage> messages) {
        this.messages = messages;
    }

    @Override
    public String toString() {
        return "MessagesResponse{" +
                "messages=" + messages +
                '}';
    }
}
