/*
 * Dialog button handler that ends the app by killing its own process, which skips the activity's
 * normal shutdown callbacks.
 */
package com.brivirex.RD3;

import android.content.DialogInterface;

final class ExitClickListener implements android.content.DialogInterface.OnClickListener {

	private RD3App app;

	ExitClickListener(RD3App owner) {
		app = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
