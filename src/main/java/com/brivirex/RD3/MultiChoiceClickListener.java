package com.brivirex.RD3;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Loads the kit at the tapped index, passing whether that name is in the selected list.
 */
final class MultiChoiceClickListener implements android.content.DialogInterface.OnClickListener {

	private RD3App app;
	private String names[];
	private ArrayList selected;

	MultiChoiceClickListener(RD3App owner, String kitNames[], ArrayList selectedKits) {
		app = owner;
		names = kitNames;
		selected = selectedKits;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		String name = names[which];
		app.beatsView.loadKit(name, selected.contains(name));
	}
}
