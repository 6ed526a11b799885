package com.brivirex.RD3;

import android.content.DialogInterface;

import java.util.ArrayList;

final class KitSelectListener implements DialogInterface.OnClickListener {

	private RD3App app;
	private String[] kitNames;
	private ArrayList loadedKits;

	KitSelectListener(RD3App app, String[] kitNames, ArrayList loadedKits) {
		this.app = app;
		this.kitNames = kitNames;
		this.loadedKits = loadedKits;
	}

	@Override
	public void onClick(DialogInterface dlg, int n) {
		String kitName = kitNames[n];
		// The second argument is true when the chosen name is in loadedKits.
		app.loadSongFile(kitName, loadedKits.contains(kitName));
	}

}
