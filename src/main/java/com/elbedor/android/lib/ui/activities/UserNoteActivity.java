/*
 * Lets the user edit a note and returns the edited text to the caller. The fragment reports each
 * change through onUserNoteChanged, and the toolbar's navigation button ends the screen with
 * RESULT_OK and the latest text.
 */
package com.elbedor.android.lib.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.UserNoteFragment;

public class UserNoteActivity extends ElbedorActivity implements UserNoteFragment.OnUserNoteChangedListener {

	public static final String EXTRA_USER_NOTE_TITLE = "EXTRA_USER_NOTE_TITLE";
	public static final String EXTRA_USER_NOTE_TEXT = "EXTRA_USER_NOTE_TEXT";
	
	/**
	 * Replaced in onCreate by the text extra, so it is null when the caller sent none;
	 * getOldUserNote maps that null to "".
	 */
	String strNote = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_user_note);



		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		String userNoteTitle = getIntent().getStringExtra(EXTRA_USER_NOTE_TITLE);
		// A missing or empty title extra leaves the toolbar title from the layout.
		if(userNoteTitle != null && !userNoteTitle.isEmpty()) {
			toolbar.setTitle(userNoteTitle);
		}

		setSupportActionBar(toolbar);

		//set icon as save
		toolbar.setNavigationIcon(R.drawable.ic_action_done);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Toast.makeText(
						UserNoteActivity.this,
						getString(R.string.poi_note_saved),
						Toast.LENGTH_LONG)
						.show();

				Intent intent = new Intent();
				// Sends the latest text reported by the fragment, or the initial extra if none was
				// reported.
				intent.putExtra(EXTRA_USER_NOTE_TEXT, strNote);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		// Set after the listener is installed; it is only read when the button is clicked.
		strNote = getIntent().getStringExtra(EXTRA_USER_NOTE_TEXT);
    }
	
	@Override
	public void onUserNoteChanged(String strNote) {
		this.strNote = strNote;
	}
	
	public String getOldUserNote() {
		return strNote == null ? "" : strNote;
	}
}
