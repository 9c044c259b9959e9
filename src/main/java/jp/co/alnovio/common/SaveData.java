/*
 * Static helpers that the game screens call for data and sound. initialize copies the flag file
 * into memory once, and getState reads that copy, so flags written later are not seen until
 * initialize runs again. loadFile prefers the data folder chosen in the settings over the bundled
 * assets. Each channel holds at most one MediaPlayer, which is released before the next play on
 * that channel.
 */
package jp.co.alnovio.common;

import android.content.res.Resources;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The game's data on the device: the screen scale, the flags, files from the data folder or the
 * assets, and the four sound channels.
 */
public final class SaveData {
	/** The scale of the 1280 x 720 design: the screen's short side / 720. */
	public static float scale;
	/** 1: the tweet button shows. */
	public static int extraButtonMode = 1;
	/** The title's voices, per chapter. */
	public static final VoiceEntry[][] voiceTable = {
		{ new VoiceEntry(0, "v00_001.ogg") },
		{ new VoiceEntry(100, "v01_001.ogg") },
	};
	/** BGM, sound effect, voice and sub sound. */
	public static final MediaPlayer[] players = new MediaPlayer[4];
	private static byte[] flags = new byte[0];

	static {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		// Example: a 1920 x 1080 screen gives 1080 / 720 = 1.5. Using the short side keeps the
		// scale the same in either orientation.
		scale = Math.min(metrics.widthPixels, metrics.heightPixels) / 720.0f;
	}

	public static void initialize() {
		byte[] data = AppCommon.getFlags();
		flags = data != null ? data : new byte[0];
	}

	public static int getState(int key) {
		// Keys past the loaded bytes read as 0, and so does every key when there is no flag file.
		return key < flags.length ? flags[key] : 0;
	}

	/** The file from the data folder, else from the assets; null when neither has it. */
	public static byte[] loadFile(String name) {
		byte[] data = AppCommon.read(new File(AppCommon.dataDir(), name));
		if (data != null) {
			return data;
		}
		try (InputStream in = OHActivity.appContext.getAssets().open(name)) {
			return in.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}

	public static void playBgm(String name, boolean loop) {
		play(0, name, loop);
	}

	public static void playSe(String name) {
		play(1, name, false);
	}

	public static void playVoice(String name) {
		play(2, name, false);
	}

	public static void playSubSound(String name) {
		play(3, name, false);
	}

	/** Stops the channel, then plays the named file of the data folder; null or a missing file plays nothing. */
	private static void play(int channel, String name, boolean loop) {
		if (players[channel] != null) {
			players[channel].release();
			players[channel] = null;
		}
		File file = new File(AppCommon.dataDir(), name == null ? "" : name);
		if (!file.isFile()) {
			return;
		}
		try {
			MediaPlayer player = new MediaPlayer();
			player.setDataSource(file.getPath());
			player.setLooping(loop);
			// prepare blocks the caller until the file is ready. The player is stored only after
			// start succeeds, so an IO failure leaves the channel empty.
			player.prepare();
			player.start();
			players[channel] = player;
		} catch (IOException e) {
			OHActivity.log("sound", e.toString());
		}
	}
}
