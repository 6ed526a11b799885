/*
 * Dialog button handler that saves the song with false passed, the path taken when export is
 * declined.
 */
package com.brivirex.RD3;

import android.content.DialogInterface;

final class DeclineExportClickListener implements android.content.DialogInterface.OnClickListener {

	private RD3App app;

	DeclineExportClickListener(RD3App owner) {
		app = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
        app.saveSong(false);
	}
}
