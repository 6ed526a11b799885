/*
 * Restarts the app's audio player when any button of the attached dialog is clicked, whichever
 * button it is.
 */
package com.brivirex.RD3;

import android.content.DialogInterface;

final class DialogOkListener implements DialogInterface.OnClickListener {

	private RD3App app;

	DialogOkListener(RD3App app) {
		this.app = app;
	}

	@Override
	public void onClick(DialogInterface dlg, int btn) {
		app.audioPlayer.restart();
	}

}
