/*
 * Builds one engine when the activity is created, hands it to the mixer, bass line and beats
 * screens, and swaps among four screens by menu id, with currentView tracking the one shown.
 * onCreate loads nothing itself; it posts a UiRefreshTask on the main handler, and initialize, the
 * first refresh tick, loads the demo song and starts audio once the screens exist. A song file is
 * a version, a length-prefixed pattern block, then the mixer, bass line and beats states in that
 * fixed order, which saving and loading must both keep. Export stops audio, renders on an
 * ExportThread and comes back through onExportFinished, which restarts audio only on success.
 */
package com.brivirex.RD3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brivirex.audioio.AudioEngine;
import com.brivirex.controls.TouchDispatcher;
import com.brivirex.drawable.DrawableCache;
import com.brivirex.rdengine.RDEngine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The main activity: holds the engine, the audio output and the four screens, and runs the menu,
 * song, kit and export dialogs.
 */
public final class RD3App extends Activity implements View.OnClickListener, ExportListener {

	/**
	 * Menu ids; the first four are also the values of currentView.
	 */
	static final int MENU_MIXER = 0, MENU_BASSLINE = 1, MENU_BEATS = 2, MENU_ABOUT = 3,
			MENU_LOAD_SONG = 4, MENU_SAVE_SONG = 5, MENU_LOAD_KIT = 6, MENU_EXPORT = 7, MENU_EXIT = 8;
	/**
	 * Song format version: 2 added the mode bytes, 3 tempo, knobs and kit, 4 the waveform byte.
	 */
	private static final int SONG_VERSION = 4;
	/**
	 * Size of the engine's pattern block: 4 bass patterns of 16 notes and 16 flags, then 4 beat
	 * patterns of 6 channels by 16 steps.
	 */
	private static final int PATTERN_BYTES = 4 * 32 + 4 * 6 * 16;
	/**
	 * A name without extension; loadSongFile appends ".rd3" and reads it from the assets.
	 */
	private static final String DEMO_SONG = "demo";

	/**
	 * Created as the activity is constructed on the main thread, so posted tasks run on the UI
	 * looper.
	 */
	final Handler handler = new Handler();
	/**
	 * Set true only after the engine and all screens are ready, just before the first refresh is
	 * posted.
	 */
	boolean running;
	/**
	 * An index into views, always one of MENU_MIXER to MENU_ABOUT.
	 */
	int currentView;
	MixerView mixerView;
	BassLineView basslineView;
	DrumComputerView beatsView;
	/**
	 * Order must match menu ids 0 to 3, since showView indexes this array with the id.
	 */
	private View[] views;
	RDEngine engine;
	/**
	 * Started in initialize, stopped in onDestroy and for the length of an export.
	 */
	final AudioEngine audioPlayer = new AudioEngine();
	/**
	 * Null until the first export; each export replaces it with a new thread.
	 */
	ExportThread exporter;
	/**
	 * Null until a song loads or saves in full; it prefills the name box and enables the
	 * save-again button.
	 */
	String currentSongName;
	/**
	 * Set only by a successful export; onClick sends this file.
	 */
	private File exportedFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before any screen is constructed.
		DrawableCache.init(getResources());
		engine = new RDEngine();
		// The engine is initialized before any screen gets a reference to it.
		engine.init();
		mixerView = new MixerView(this);
		basslineView = new BassLineView(this);
		beatsView = new DrumComputerView(this);
		views = new View[] {mixerView, basslineView, beatsView, new AboutView(this)};
		mixerView.engine = engine;
		beatsView.engine = engine;
		basslineView.setEngine(engine);
		showView(MENU_MIXER);
		running = true;
		// The posted task runs after onCreate returns, once the main looper is idle.
		handler.post(new UiRefreshTask(this));
	}

	/**
	 * The first refresh tick: loads the demo song and starts playing through the Java audio thread.
	 */
	void initialize() {
		// On failure this only shows a toast and leaves currentSongName null, yet playback still
		// starts below.
		loadSongFile(DEMO_SONG, true);
		mixerView.setPlaying(true);
		// Runs after the load so the first frames rendered already play the demo song.
		audioPlayer.start(engine, 0, true, 44100);
	}

	@Override
	protected void onDestroy() {
		// Audio stops before the activity tears down.
		audioPlayer.stop();
		super.onDestroy();
	}

	/**
	 * Every touch goes through the dispatcher first, so an open knob overlay gets its drag; null
	 * means the dispatcher consumed the event.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// A null result means the dispatcher took the event; otherwise its result, not the
		// original, goes to the views.
		MotionEvent translated = TouchDispatcher.getInstance().dispatchEvent(event);
		// Short-circuits so a consumed event returns true without reaching any view.
		return translated == null || super.dispatchTouchEvent(translated);
	}

	/**
	 * Replaces the whole window content; only the shown screen is attached.
	 */
	private void showView(int index) {
		currentView = index;
		setContentView(views[index]);
	}

	boolean isLargeScreen() {
		// Compares the masked size bits with at least, so both large and xlarge screens count.
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Index i is both the item id and its order, so the ids line up with the MENU_ constants.
		int[] titles = {R.string.mixer, R.string.bass_line, R.string.beats, R.string.about, R.string.load_song,
				R.string.save_song, R.string.load_kit, R.string.export_song, R.string.exit};
		for (int i = 0; i < titles.length; i++)
			menu.add(Menu.NONE, i, i, titles[i]);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Ids 0 to 3 double as indexes into views, so they go straight to showView.
		if (id <= MENU_ABOUT)
			showView(id);
		else if (id == MENU_LOAD_SONG)
			showFileList(R.string.load_song, "songs", ".rd3", false);
		else if (id == MENU_SAVE_SONG)
			saveSong(false);
		else if (id == MENU_LOAD_KIT)
			showFileList(R.string.load_kit, "kits", ".kit", true);
		else if (id == MENU_EXPORT)
			saveSong(true);
		else if (id == MENU_EXIT)
			new AlertDialog.Builder(this).setMessage(R.string.exit_question)
					.setPositiveButton(R.string.ok, new ExitClickListener(this))
					.setNegativeButton(R.string.cancel, null).show();
		// Returns true for every id, including ones matching no branch.
		return true;
	}

	/**
	 * Lists the songs or kits in the assets and in RD3/FOLDER on external storage, names without
	 * their extension; the listener is told which names came from the assets.
	 */
	private void showFileList(int title, String folder, String extension, boolean kits) {
		// Asset names are also kept apart so the list listener can tell which entries live in the
		// assets.
		ArrayList<String> names = new ArrayList<String>(), assetNames = new ArrayList<String>();
		try {
			// Lists the assets root; the extension is cut by length, so "demo.rd3" becomes "demo".
			for (String file : getAssets().list(""))
				if (file.endsWith(extension))
					assetNames.add(file.substring(0, file.length() - extension.length()));
		} catch (IOException e) {
			// No assets: only external storage is listed.
		}
		// Asset entries come first; a name in both places appears twice.
		names.addAll(assetNames);
		// File.list gives null when the folder is missing or not a directory, so nothing is added
		// then.
		String[] files = rd3File(folder).list();
		if (files != null)
			for (String file : files)
				if (file.endsWith(extension))
					names.add(file.substring(0, file.length() - extension.length()));
		String[] items = names.toArray(new String[names.size()]);
		// Both listeners get the same shown names and the asset subset; only which listener is
		// chosen depends on kits.
		new AlertDialog.Builder(this).setTitle(title).setItems(items, kits
				? new MultiChoiceClickListener(this, items, assetNames)
				: new KitSelectListener(this, items, assetNames)).show();
	}

	/**
	 * Asks for a song name: to save it, or, with export, to export it with the save and quality
	 * options.
	 */
	void saveSong(boolean export) {
		// Prefilled with the current song name, so saving again only needs a confirm.
		EditText nameInput = new EditText(this);
		if (currentSongName != null)
			nameInput.setText(currentSongName);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (export) {
			// Children are added in the order name, save-too, high quality; ExportTest reads them
			// by these indexes.
			LinearLayout options = new LinearLayout(this);
			options.setOrientation(LinearLayout.VERTICAL);
			CheckBox saveToo = new CheckBox(this);
			saveToo.setText(R.string.save_song_too);
			CheckBox highQuality = new CheckBox(this);
			highQuality.setText(R.string.high_quality);
			options.addView(nameInput);
			options.addView(saveToo);
			options.addView(highQuality);
			builder.setTitle(R.string.export_song).setView(options)
					.setPositiveButton(R.string.export, new ExportOptionsClickListener(this, nameInput, saveToo, highQuality))
					.setNegativeButton(R.string.save_only, new DeclineExportClickListener(this));
		} else {
			builder.setTitle(R.string.save_song).setView(nameInput)
					.setPositiveButton(R.string.save, new SaveSongClickListener(this, nameInput));
			// The save-again button exists only once a song has a name.
			if (currentSongName != null)
				builder.setNeutralButton(getString(R.string.save_again, currentSongName), new ReloadClickListener(this));
		}
		builder.show();
	}

	/**
	 * A file or folder under RD3 on external storage.
	 */
	private static File rd3File(String path) {
		// Only builds the path; nothing on disk is created or checked.
		return new File(Environment.getExternalStorageDirectory(), "RD3/" + path);
	}

	/**
	 * A file to write under RD3/FOLDER, the folders made as needed.
	 */
	private static File externalFile(String folder, String name) {
		File dir = rd3File(folder);
		// The mkdirs result is ignored; if the folder is still missing, opening the file below
		// fails and the caller reports it.
		dir.mkdirs();
		return new File(dir, name);
	}

	/**
	 * Writes RD3/songs/NAME.rd3: the version, the engine's patterns with their length, then the
	 * mixer, bass line and beats states.
	 */
	void saveSongFile(String name) {
		boolean saved;
		try {
			DataOutputStream ostr = new DataOutputStream(new FileOutputStream(externalFile("songs", name + ".rd3")));
			// PATTERN_BYTES is 4 * 32 + 4 * 6 * 16 = 128 + 384 = 512 bytes.
			byte[] patterns = new byte[PATTERN_BYTES];
			// A false result here still writes the file but marks the save as failed.
			saved = engine.savePatterns(patterns);
			ostr.writeInt(SONG_VERSION);
			// The length is stored so the loader sizes its buffer from the file, not from the
			// constant.
			ostr.writeInt(patterns.length);
			ostr.write(patterns);
			// The && stops at the first false, so the later states go unwritten and the save
			// counts as failed; this order must match loadSongFile.
			saved = saved && mixerView.writeState(ostr) && basslineView.writeState(ostr) && beatsView.saveState(ostr);
			ostr.close();
		} catch (IOException e) {
			saved = false;
		}
		// The name changes only on a full save; a failed save keeps the previous song name.
		if (saved)
			currentSongName = name;
		Toast.makeText(this, saved ? R.string.song_saved : R.string.song_not_saved, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reads a song from the assets or from RD3/songs, handing its version to each screen so older
	 * files read back with fewer fields.
	 */
	void loadSongFile(String name, boolean fromAssets) {
		boolean loaded = false;
		try {
			InputStream in = fromAssets ? getAssets().open(name + ".rd3")
					: new FileInputStream(rd3File("songs/" + name + ".rd3"));
			DataInputStream istr = new DataInputStream(in);
			// The version comes first, before the pattern length.
			int version = istr.readInt();
			// The buffer size comes from the file; a file holding just the version int ends here
			// with an EOFException, caught below.
			byte[] patterns = new byte[istr.readInt()];
			istr.readFully(patterns);
			// Same order as saveSongFile: patterns, then mixer, bass line and beats, stopping at
			// the first false.
			loaded = engine.loadPatterns(patterns) && mixerView.readState(istr, version, true)
					&& basslineView.readState(istr, version, true) && beatsView.loadState(istr, version, true);
			istr.close();
		} catch (IOException e) {
			// Reported below.
		}
		// On any failure currentSongName stays as it was, and only a toast says so.
		if (loaded)
			currentSongName = name;
		else
			Toast.makeText(this, R.string.song_not_loaded, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Renders the song through the engine into RD3/export/NAME.wav, with audio stopped meanwhile.
	 */
	void exportSong(String name, boolean saveToo, boolean highQuality) {
		if (saveToo)
			saveSongFile(name);
		// High-quality mode is set before rendering and stays as set after the export ends.
		engine.setFilterHQMode(highQuality ? 1 : 0);
		// Audio stops so only the export thread drives the engine while it renders.
		audioPlayer.stop();
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(R.string.export_song);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The bar runs from 0 to 100.
		dialog.setMax(100);
		dialog.setCancelable(true);
		// Cancelling the progress dialog goes to ExportCancelListener.
		dialog.setOnCancelListener(new ExportCancelListener(this));
		dialog.show();
		exporter = new ExportThread();
		// The target is RD3/export/NAME.wav, with the folder made if needed.
		exporter.startExport(engine, dialog, externalFile("export", name + ".wav"), this);
	}

	/**
	 * Comes on the export thread: success restarts audio and offers the upload, failure says so.
	 */
	@Override
	public void onExportFinished(boolean success, File file, ProgressDialog progressDialog) {
		progressDialog.dismiss();
		if (success) {
			exportedFile = file;
			// Audio comes back here only on success; after a failure it stays stopped while the
			// alert is shown.
			audioPlayer.restart();
			// Dialogs must be built on the UI thread, so both outcomes are posted with
			// runOnUiThread.
			runOnUiThread(new SoundCloudDialogRunnable(this, this));
		} else
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(RD3App.this).setMessage(R.string.export_failed)
							.setPositiveButton(R.string.ok, new DialogOkListener(RD3App.this))
							.setOnCancelListener(new DialogCancelListener(RD3App.this)).show();
				}
			});
	}

	/**
	 * The upload label and icon hand the exported file on to an app that takes sound files.
	 */
	@Override
	public void onClick(View view) {
		// Requires a previous successful export, since exportedFile is only set there.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("audio/wav");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(exportedFile));
		startActivity(intent);
	}
}
