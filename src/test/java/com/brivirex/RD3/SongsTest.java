/*
 * Saves and loads songs and kits through the menu lists and dialogs, with some direct calls to
 * saveSongFile and loadSongFile. Round trips change the patterns, tempo, mode, knobs, waveform and
 * kit, save, load the demo, then load the save back to prove each value came from the file.
 * Failure cases check the toasts and that currentSongName is kept. Song files are read raw to
 * confirm the version and the offset of the tempo.
 */
package com.brivirex.RD3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.brivirex.controls.Knob;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SongsTest extends AppTestBase {

	/** A kit in loadKit's format whose channels are named N0 to N5. */
	private static void writeKit(String name) throws IOException {
		File file = external("kits/" + name + ".kit");
		file.getParentFile().mkdirs();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeInt(0);
		for (int i = 0; i < 6; i++) {
			out.writeUTF("N" + i);
			out.writeInt(400);
			out.write(new byte[400]);
		}
		out.close();
	}

	/** Opens a list from the menu and picks the entry of that name. */
	private void pick(int menuItem, String name) {
		shadowOf(app).clickMenuItem(menuItem);
		ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// indexOf gives -1 when the name is not listed, so a missing entry cannot be picked.
		list.clickOnItem(Arrays.asList(list.getItems()).indexOf(name));
		tick();
	}

	private Knob knob(int id) {
		return (Knob) app.findViewById(id);
	}

	private String channelName(int id) {
		return ((TextView) app.beatsView.findViewById(id)).getText().toString();
	}

	@Test
	public void aSavedSongLoadsBackWithPatternsTempoKnobsWaveformAndKit() {
		app.audioPlayer.stop();
		// 6 is MENU_LOAD_KIT.
		pick(6, "basic");
		// Step 2 gets note 70 with flags 3.
		app.engine.setRubStep(2, (byte) 70, (byte) 3);
		app.engine.toggleBeatStep(5, 9);
		click(R.id.TempoUp);
		// Random bass mode reads back from the engine as mode 2.
		click(R.id.BassModeRandom);
		knob(R.id.KnobDistortion).setValue(0.9f);
		((Knob) app.basslineView.findViewById(R.id.KnobCutOff)).setValue(0.75f);
		((Knob) app.beatsView.findViewById(R.id.KnobLevelChan2)).setValue(0.1f);
		app.basslineView.findViewById(R.id.OscSquare).performClick();
		shadowOf(app).clickMenuItem(5);
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(save).getView()).setText("mine");
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tick();
		assertEquals(app.getString(R.string.song_saved), ShadowToast.getTextOfLatestToast());

		// Loading the demo resets the distortion to 0.5, so the 0.9 seen later can only have come
		// from the file.
		pick(4, "demo");
		assertEquals(0.5f, knob(R.id.KnobDistortion).getValue(), 0);
		pick(4, "mine");
		assertEquals("mine", app.currentSongName);
		byte[] notes = new byte[16], flags = new byte[16], steps = new byte[16];
		app.engine.getRubPattern(notes, flags);
		app.engine.getBeatPattern(5, steps);
		assertEquals(70, notes[2]);
		assertEquals(3, flags[2]);
		assertEquals(1, steps[9]);
		assertEquals("128.1", ((TextView) app.findViewById(R.id.EditTempo)).getText().toString());
		assertTrue(checked(R.id.BassModeRandom));
		assertEquals(2, app.engine.getRubPatternMode());
		assertEquals(0.9f, knob(R.id.KnobDistortion).getValue(), 0);
		assertEquals(0.75f, ((Knob) app.basslineView.findViewById(R.id.KnobCutOff)).getValue(), 0);
		assertEquals(0.1f, ((Knob) app.beatsView.findViewById(R.id.KnobLevelChan2)).getValue(), 0);
		assertTrue(((CompoundButton) app.basslineView.findViewById(R.id.OscSquare)).isChecked());
		// The song saved under the "basic" kit brings that kit back, whose channel 0 is Bass.
		assertEquals("Bass", channelName(R.id.SelectChan0));
	}

	@Test
	public void saveAgainWritesUnderTheCurrentName() throws IOException {
		click(R.id.TempoUp);
		shadowOf(app).clickMenuItem(5);
		// The neutral button saves again under currentSongName "demo", which writes
		// RD3/songs/demo.rd3, not the asset.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		tick();
		DataInputStream in = new DataInputStream(new FileInputStream(external("songs/demo.rd3")));
		// 4 is SONG_VERSION.
		assertEquals(4, in.readInt());
		// Skips the pattern block by its stored length and then the two mode bytes, which leaves
		// the tempo float next.
		in.skipBytes(in.readInt() + 2);
		assertEquals(128.1f, in.readFloat(), 0.001f);
		in.close();
	}

	@Test
	public void aKitOnlyOnExternalStorageLoadsAndASongKeepsIt() throws IOException {
		writeKit("ext");
		pick(6, "ext");
		assertEquals("N0", channelName(R.id.SelectChan0));
		assertEquals("N5", channelName(R.id.SelectChan5));
		// Called directly, bypassing the dialog.
		app.saveSongFile("withext");
		pick(4, "demo");
		// The demo's own kit names channel 0 Bass.
		assertEquals("Bass", channelName(R.id.SelectChan0));
		pick(4, "withext");
		assertEquals("N0", channelName(R.id.SelectChan0));
	}

	@Test
	public void failedLoadsAndSavesKeepTheCurrentSongAndSaySo() throws IOException {
		// No such file on external storage, so opening it fails.
		app.loadSongFile("missing", false);
		assertEquals(app.getString(R.string.song_not_loaded), ShadowToast.getTextOfLatestToast());
		File shortSong = external("songs/short.rd3");
		shortSong.getParentFile().mkdirs();
		// A file holding only the version int, so reading the pattern length hits end of file.
		new DataOutputStream(new FileOutputStream(shortSong)).writeInt(4);
		app.loadSongFile("short", false);
		// The failed load leaves the name as it was.
		assertEquals("demo", app.currentSongName);
		// Only RD3/songs gets created, not the folders inside the name, so opening the file fails.
		app.saveSongFile("no/such/folder");
		assertEquals(app.getString(R.string.song_not_saved), ShadowToast.getTextOfLatestToast());
		assertEquals("demo", app.currentSongName);
	}
}
