/*
 * Restarts the app's audio player whenever the dialog this listener is attached to gets cancelled.
 */
package com.brivirex.RD3;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {

	private RD3App app;

	DialogCancelListener(RD3App app) {
		this.app = app;
	}

	@Override
	public void onCancel(DialogInterface dlg) {
		app.audioPlayer.restart();
	}
}
