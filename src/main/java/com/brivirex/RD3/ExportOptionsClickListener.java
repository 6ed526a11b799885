package com.brivirex.RD3;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Starts an export with the typed name and the states of the two check boxes, in that order.
 */
final class ExportOptionsClickListener implements android.content.DialogInterface.OnClickListener {

	private RD3App app;
	private EditText nameInput;
	private CheckBox firstCheckBox;
	private CheckBox secondCheckBox;

	ExportOptionsClickListener(RD3App owner, EditText theNameInput, CheckBox checkBox1, CheckBox checkBox2) {
		app = owner;
		nameInput = theNameInput;
		firstCheckBox = checkBox1;
		secondCheckBox = checkBox2;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		app.exportSong(nameInput.getText().toString(), firstCheckBox.isChecked(), secondCheckBox.isChecked());
	}
}
