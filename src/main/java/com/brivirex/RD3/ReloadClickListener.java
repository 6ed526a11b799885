/*
 * Dialog button handler that saves the song again under the app's current song name.
 */
package com.brivirex.RD3;

import android.content.DialogInterface;

final class ReloadClickListener implements android.content.DialogInterface.OnClickListener {

	private RD3App app;

	ReloadClickListener(RD3App owner) {
		app = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		app.saveSongFile(app.currentSongName);
	}
}
