package com.brivirex.RD3;

import android.content.DialogInterface;

import java.util.ArrayList;

final class KitSelectListener implements DialogInterface.OnClickListener {

	private RD3App app;
	private String[] songNames;
	private ArrayList<String> assetNames;

	KitSelectListener(RD3App app, String[] songNames, ArrayList<String> assetNames) {
		this.app = app;
		this.songNames = songNames;
		this.assetNames = assetNames;
	}

	@Override
	public void onClick(DialogInterface dlg, int which) {
		String songName = songNames[which];
		// The second argument is true when the chosen song is among the assets.
		app.loadSongFile(songName, assetNames.contains(songName));
	}

}
