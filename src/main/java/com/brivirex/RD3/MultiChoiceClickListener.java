package com.brivirex.RD3;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Loads the kit at the tapped index, passing whether that kit is among the assets.
 */
final class MultiChoiceClickListener implements android.content.DialogInterface.OnClickListener {

	private RD3App app;
	private String names[];
	private ArrayList<String> assetNames;

	MultiChoiceClickListener(RD3App owner, String kitNames[], ArrayList<String> assetKits) {
		app = owner;
		names = kitNames;
		assetNames = assetKits;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		String name = names[which];
		app.beatsView.loadKit(name, assetNames.contains(name));
	}
}
