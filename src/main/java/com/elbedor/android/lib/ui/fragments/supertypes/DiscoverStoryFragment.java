/*
 * Base fragment for discover stories. A static helper packs a message id and a list position into
 * arguments, and onCreate reads them back, querying the message through the content resolver so
 * subclasses can use message and position afterwards.
 */
package com.elbedor.android.lib.ui.fragments.supertypes;

import android.os.Bundle;

import com.elbedor.android.lib.hub.entities.HubMessage;

/**
 * Base of the stories opened from the discover feed. The message named by the arguments is loaded
 * in onCreate, before onCreateView reads it; without arguments (the interest story in onboarding)
 * the message stays null.
 */
public class DiscoverStoryFragment extends ElbedorFragment {

    private static final String ARG_MESSAGE_ID = "arg_message_id";
    private static final String ARG_POSITION = "arg_position";

    protected HubMessage message;
    /**
     * Stays -1 when no arguments were given, or when they hold an id but no position.
     */
    protected int position = -1;

    public static Bundle getArguments(long messageId, int position) {
        Bundle args = new Bundle();
        args.putLong(ARG_MESSAGE_ID, messageId);
        args.putInt(ARG_POSITION, position);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Only the id decides whether anything is loaded. Without it, message stays null and
        // position stays -1.
        if (args != null && args.containsKey(ARG_MESSAGE_ID)) {
            message = HubMessage.query(getActivity().getContentResolver(), args.getLong(ARG_MESSAGE_ID));
            position = args.getInt(ARG_POSITION, -1);
        }
    }
}
