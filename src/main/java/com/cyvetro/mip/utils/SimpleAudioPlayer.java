/*
 * Process-wide sound player. playAudio starts a separate MediaPlayer for each effect, while the
 * single musicPlayer field is replaced by playMusic and freed by stopMusic. Every create uses the
 * Context from setActivityContext, so that must be set first.
 */
package com.cyvetro.mip.utils;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays the app's raw sounds: short effects that play once each, and one background music track
 * at a time.
 */
public class SimpleAudioPlayer {
	private static SimpleAudioPlayer instance;
	private Context context;
	/**
	 * The one music player; null before any track is created, after a failed create and after a
	 * stop with release.
	 */
	private MediaPlayer musicPlayer;

	public static SimpleAudioPlayer getInstance() {
		if (instance == null) {
			instance = new SimpleAudioPlayer();
		}
		return instance;
	}

	/**
	 * Must be set before anything plays; the activity sets it in onCreate.
	 */
	public void setActivityContext(Context context) {
		this.context = context;
	}

	/**
	 * Plays the sound once on a player of its own, released when the sound ends. Effects may
	 * overlap each other and the music.
	 */
	public void playAudio(int rawId) {
		MediaPlayer player = MediaPlayer.create(context, rawId);
		// create returns null when the sound can't be opened.
		if (player == null) {
			return;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Each effect player frees itself here, so no field needs to hold it.
				mp.release();
			}
		});
		player.start();
	}

	/**
	 * Replaces the music that plays, if any, with this track from its start.
	 */
	public void playMusic(int rawId, boolean loop) {
		// The old player is released first, so two music tracks never play together.
		stopMusic(true);
		musicPlayer = MediaPlayer.create(context, rawId);
		// A failed create leaves no music playing, because the old player was already released.
		if (musicPlayer == null) {
			return;
		}
		musicPlayer.setLooping(loop);
		musicPlayer.start();
	}

	/**
	 * Stops the music. With release the player is also freed, as when a screen goes away.
	 */
	public void stopMusic(boolean release) {
		if (musicPlayer == null) {
			return;
		}
		// stop is called only on a playing player. Without release, a stopped player stays in the
		// field until a later playMusic releases it.
		if (musicPlayer.isPlaying()) {
			musicPlayer.stop();
		}
		if (release) {
			musicPlayer.release();
			musicPlayer = null;
		}
	}
}
