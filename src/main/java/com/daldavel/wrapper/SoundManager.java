package com.daldavel.wrapper;

import android.media.MediaPlayer;
import android.util.SparseArray;

/**
 * The sounds the game plays, by id, with the background music and the effect playing now. Native
 * calls outside this file start them; the renderer stops, pauses and resumes them around a pause.
 */
public class SoundManager {
	private static SoundManager soundManager = new SoundManager();
	final SparseArray<MediaPlayer> players = new SparseArray<MediaPlayer>();
	/**
	 * -1 marks nothing playing. Any other value is a key into players.
	 */
	int currentBGM = -1;
	int currentEffect = -1;

	public static SoundManager getInstance() {
		return soundManager;
	}

	public synchronized void StopCurrent(boolean isBGM) {
		// With nothing current, get(-1) finds no player, and only the marker is reset.
		MediaPlayer player = players.get(isBGM ? currentBGM : currentEffect);
		if (player != null)
			player.stop();
		if (isBGM)
			currentBGM = -1;
		else
			currentEffect = -1;
	}

	/** The id playing now, or -1 when nothing plays. */
	public synchronized int GetCurrentPlaying(boolean isBGM) {
		return isBGM ? currentBGM : currentEffect;
	}

	/** 0 playing, 1 paused or stopped, -1 no such sound. */
	public synchronized int GetCurrentState(int soundID) {
		MediaPlayer player = players.get(soundID);
		if (player == null)
			return -1;
		// 1 covers paused and stopped players alike. Only a paused one resumes from its position.
		return player.isPlaying() ? 0 : 1;
	}

	public synchronized void SoundPause(int soundID) {
		MediaPlayer player = players.get(soundID);
		if (player != null)
			player.pause();
	}

	public synchronized void SoundResume(int soundID) {
		MediaPlayer player = players.get(soundID);
		if (player != null)
			player.start();
	}
}
