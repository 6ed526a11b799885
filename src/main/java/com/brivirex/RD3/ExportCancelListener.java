/*
 * Cancelling the export dialog sets the exporter's cancel flag and clears running, which stops the
 * export thread's loop at its next check.
 */
package com.brivirex.RD3;

import android.content.DialogInterface;

final class ExportCancelListener implements android.content.DialogInterface.OnCancelListener {

	private RD3App app;

	ExportCancelListener(RD3App owner) {
		app = owner;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		app.exporter.cancelled = true;
		app.exporter.running = false;
	}
}
