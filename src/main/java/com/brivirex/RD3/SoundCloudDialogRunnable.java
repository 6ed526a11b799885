/*
 * Builds and shows a dialog titled with the export-song string, holding an upload label and icon
 * whose clicks are handled by the app itself; its OK button only closes it.
 */
package com.brivirex.RD3;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

final class SoundCloudDialogRunnable implements Runnable {

	private RD3App context;
	private RD3App app;

	SoundCloudDialogRunnable(RD3App owner, RD3App dialogContext) {
		context = owner;
		app = dialogContext;
	}

	@Override
	public final void run() {
	    // Inflates with a null parent because the view is handed to the dialog, which attaches it.
	    View view = app.getLayoutInflater().inflate(R.layout.soundcloud_dialog, null);
	    TextView uploadLabel = (TextView)view.findViewById(R.id.LabelUploadSoundCloud);
	    ImageButton uploadButton = (ImageButton)view.findViewById(R.id.SoundCloudIcon);
	    uploadLabel.setOnClickListener(app);
	    uploadButton.setOnClickListener(app);
	    new AlertDialog.Builder(app)
	          .setTitle(R.string.export_song)
	          .setView(view)
	          .setPositiveButton(R.string.ok, null)
	          .create()
	          .show();
	}
}
