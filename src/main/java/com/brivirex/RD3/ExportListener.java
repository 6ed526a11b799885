/*
 * Callback for the end of an export, carrying success, the output file and the progress dialog.
 */
package com.brivirex.RD3;

import android.app.ProgressDialog;

import java.io.File;

interface ExportListener {
	void onExportFinished(boolean success, File file, ProgressDialog progressDialog);
}
