/*
 * Edits a user note. onActivityCreated loads the old note from the host UserNoteActivity into the
 * field. Every text change updates a length counter and passes the full text to the host's
 * OnUserNoteChangedListener, and onDestroyView logs how the note changed.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.ui.activities.UserNoteActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

public class UserNoteFragment extends ElbedorFragment {
    /**
     * Appears only as the denominator of the counter text, for example "12/400".
     */
    private static final int MAX_COUNT = 400;

    EditText etUserNote;
    TextView tvMaxNoteCount;
    OnUserNoteChangedListener onUserNoteChangedListener;
    Context mContext;
    View rootView;

    /**
     * Length and text of the note when editing started, kept for the tracking event in
     * onDestroyView.
     */
    int startCount = 0;
    String oldNote = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_user_note, null);

        etUserNote = (EditText) rootView.findViewById(R.id.et_user_note);
        tvMaxNoteCount = (TextView) rootView.findViewById(R.id.tv_max_note_count);

        etUserNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setNoteMaxCount();
                // The listener is set in onAttach, which runs before the view exists, so it is
                // non-null here.
                onUserNoteChangedListener.onUserNoteChanged(etUserNote.getText().toString());
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setText also fires afterTextChanged, so the counter gets filled and the host receives
        // the old note once; setSelection then puts the cursor at the end.
        oldNote = ((UserNoteActivity) mContext).getOldUserNote();
        startCount = oldNote.length();
        etUserNote.setText(oldNote);
        etUserNote.setSelection(startCount);
    }

    private void setNoteMaxCount() {
        tvMaxNoteCount.setText(String.format("%d/%d", etUserNote.getText().length(), MAX_COUNT));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;

        try {
            // The host activity must implement the interface; otherwise attaching fails with a
            // ClassCastException that names the context.
            onUserNoteChangedListener = (OnUserNoteChangedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnUserNoteChangedListener");
        }
    }

    public interface OnUserNoteChangedListener {
        void onUserNoteChanged(String value);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // note_changed is "no" only when the final text equals the starting note exactly.
        TrackingManager.getInstance().tagEvent(
                "Note_edited",

                "length_before_edit", startCount,
                "length_after_edit", etUserNote.getText().length(),
                "num_notes", PlaceFactory.queryGlobalNoteCount(mContext.getContentResolver()),
                "note_editing_channel", "POI_screen",
                "note_changed", oldNote.equals(etUserNote.getText().toString()) ? "no" : "yes");
    }
}
