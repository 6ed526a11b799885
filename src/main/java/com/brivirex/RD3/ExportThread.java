/*
 * Background worker that drives an engine export to a file, polling the engine for progress until
 * it reaches 100 or is stopped. startExport stores the inputs and starts the thread, so it can be
 * called only once per instance. The two volatile flags let another thread stop or cancel the
 * loop.
 */
package com.brivirex.RD3;

import android.app.ProgressDialog;

import com.brivirex.rdengine.RDEngine;

import java.io.File;

public final class ExportThread extends Thread {

	volatile boolean running = true;
	volatile boolean cancelled = false;
	private File outputFile = null;
	private ProgressDialog progressDialog = null;
	private int progress;
	private RDEngine engine = null;
	private ExportListener listener = null;

	public final void startExport(RDEngine theEngine, ProgressDialog theProgressDialog, File theOutputFile, ExportListener theListener) {
		engine = theEngine;
		progressDialog = theProgressDialog;
		outputFile = theOutputFile;
		listener = theListener;
		super.start();
	}

	@Override
	public final void run() {
		engine.startExport(outputFile.getAbsolutePath());
		while (running && progress < 100) {
			progress = engine.processExport();
			progressDialog.setProgress(progress);
			if (progress == 100) running = false;
			try {
				sleep(5);
			} catch (InterruptedException e) {
				// Interruption is ignored; the export loop goes on.
			}
		}
		// Reached on completion or cancellation; cancelled decides both what the engine is told
		// and the success value passed to the listener.
		engine.finishExport(cancelled);
		if (listener != null)
			listener.onExportFinished(!cancelled, outputFile, progressDialog);
	}
}
