/*
 * Drives export through the menu and checks the rendered WAV file and its header, the save-too
 * song file and the return of audio. It also checks the send intent, cancellation and the
 * save-only button. The export runs on its own thread, so each test joins app.exporter, with ticks
 * around the join so posted UI work runs.
 */
package com.brivirex.RD3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ExportTest extends AppTestBase {

	/** Fills in the export options dialog and starts the export. */
	private AlertDialog options(String name, boolean saveToo) {
		// 7 is MENU_EXPORT.
		shadowOf(app).clickMenuItem(7);
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		// Child 0 is the name box and child 1 the save-too box; high quality stays unchecked.
		LinearLayout view = (LinearLayout) shadowOf(options).getView();
		((EditText) view.getChildAt(0)).setText(name);
		((CheckBox) view.getChildAt(1)).setChecked(saveToo);
		return options;
	}

	@Test
	public void exportWritesTheSongAsWavAndOffersTheUpload() throws Exception {
		options("groove", true).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tick();
		app.exporter.join();
		tick();
		File file = external("export/groove.wav");
		byte[] wav = Files.readAllBytes(file.toPath());
		ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
		// The RIFF size at offset 4 is the file length less 8, and the data size at 40 is the
		// length less the 44 header bytes.
		assertEquals(wav.length - 8, header.getInt(4));
		assertEquals(wav.length - 44, header.getInt(40));
		// 64 sixteenths of 44100 * 15 / 128 = 5167 frames at 4 bytes a frame is 1322752 bytes,
		// with 4 * 64 bytes of slack for rounding per step.
		assertEquals(64 * 44100 * 15 / 128 * 4, wav.length - 44, 4 * 64);
		boolean sound = false;
		// Any nonzero byte after the header counts as sound.
		for (int i = 44; i < wav.length; i++)
			sound |= wav[i] != 0;
		assertTrue(sound);
		assertTrue(external("songs/groove.rd3").exists());
		assertTrue(audioRuns(2000));

		// The upload label's click ends in RD3App.onClick.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.LabelUploadSoundCloud).performClick();
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(Uri.fromFile(file), sent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void cancellingLeavesNoFileAndTheAlertsOkRestartsAudio() throws Exception {
		options("cut", false).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// Cancelling the progress dialog stops the export before it finishes.
		progress.cancel();
		tick();
		app.exporter.join();
		tick();
		assertFalse(external("export/cut.wav").exists());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.export_failed), shadowOf(alert).getMessage());
		// After a failed export audio stays stopped until the alert is answered.
		assertFalse(audioRuns(100));
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tick();
		assertTrue(audioRuns(2000));
	}

	@Test
	public void saveOnlyOpensTheSaveDialog() {
		// The negative button is the save-only choice.
		options("x", false).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		tick();
		assertEquals(app.getString(R.string.save_song), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
