/*
 * Dialog button handler that saves the song under the name in the given text field, read at the
 * moment of the click.
 */
package com.brivirex.RD3;

import android.content.DialogInterface;
import android.widget.EditText;

final class SaveSongClickListener implements android.content.DialogInterface.OnClickListener {

	private RD3App app;
	private EditText input;

	SaveSongClickListener(RD3App owner, EditText theInput) {
		app = owner;
		input = theInput;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		app.saveSongFile(input.getText().toString());
	}
}
