package com.brivirex.RD3;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Starts an export with the typed name and the states of the save and quality check boxes.
 */
final class ExportOptionsClickListener implements android.content.DialogInterface.OnClickListener {

	private RD3App app;
	private EditText nameInput;
	private CheckBox saveTooCheckBox;
	private CheckBox highQualityCheckBox;

	ExportOptionsClickListener(RD3App owner, EditText theNameInput, CheckBox theSaveTooCheckBox, CheckBox theHighQualityCheckBox) {
		app = owner;
		nameInput = theNameInput;
		saveTooCheckBox = theSaveTooCheckBox;
		highQualityCheckBox = theHighQualityCheckBox;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		app.exportSong(nameInput.getText().toString(), saveTooCheckBox.isChecked(), highQualityCheckBox.isChecked());
	}
}
