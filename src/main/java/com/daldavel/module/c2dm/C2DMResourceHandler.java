/*
 * Keeps a process-wide, insertion-ordered table of scheduled notice data keyed by notice ID, and
 * persists the whole table to one private app file. Callers change entries in memory with add or
 * remove, then call save to write the table, and load replaces the table from the file. Every
 * method synchronizes on the class, so the static map is shared state guarded by one lock.
 */
package com.daldavel.module.c2dm;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;

public abstract class C2DMResourceHandler {

	private static final String C2DM_FILE_NAME = "c2dm.dat";
	/**
	 * Replaced wholesale by load, so a reference taken from map() before a load no longer reflects
	 * the table afterwards.
	 */
	private static LinkedHashMap<String, C2DMResource> map = new LinkedHashMap<String, C2DMResource>();

	private C2DMResourceHandler() {
	}

	public synchronized static void remove(String noticeID) {
		map.remove(noticeID);
		C2DMConfig.LogI("[C2DMResourceHandler]remove: " + map.toString());
	}

	public synchronized static void add(String pushID, String title, String msg, String ticker, String noticeID, String type, String icon, String sound,
			String active, String packageName, long elapsedRealtime, long savedCurrentTime, long triggerAtTime) {

		C2DMConfig.LogI("[C2DMResourceHandler]pushID : " + pushID);
		// Removing first moves a re-added notice ID to the end of the insertion order, since a
		// plain put on an existing key keeps its old position.
		if (map.containsKey(noticeID)) {
			map.remove(noticeID);
		}

		map.put(noticeID, new C2DMResource(pushID, title, msg, ticker, noticeID, type, icon, sound, active, packageName, elapsedRealtime, savedCurrentTime,
				triggerAtTime));
		C2DMConfig.LogI("[C2DMResourceHandler]add: " + map.toString());
	}

	public synchronized static void save(Context context) {

		ObjectOutputStream out = null;
		// The outer try absorbs an exception thrown by close, and write failures are only printed,
		// so the in-memory map is never affected by a failed save.
		try {

			try {

				out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(C2DM_FILE_NAME, Context.MODE_PRIVATE)));

				out.writeObject(map);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (out != null)
					out.close();
			}
		} catch (Exception e) {
		}

		C2DMConfig.LogI("[C2DMResourceHandler]save: " + map.toString());
	}

	@SuppressWarnings("unchecked")
	public synchronized static void load(Context context) {

		ObjectInputStream in = null;
		try {

			try {

				in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(C2DM_FILE_NAME)));

				// On any read or cast failure, such as the file not existing yet, this assignment
				// is skipped and the current map is kept.
				map = (LinkedHashMap<String, C2DMResource>) in.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null)
					in.close();
			}
		} catch (Exception e) {
		}

		C2DMConfig.LogI("[C2DMResourceHandler]load: " + map.toString());
	}

	/**
	 * Returns the live map rather than a copy, so changes made through it happen outside the class
	 * lock.
	 */
	public synchronized static LinkedHashMap<String, C2DMResource> map() {
		return map;

	}

	public synchronized static void putIntentExtra(Intent intent, String noticeID) {
		// Expects noticeID to be in the map, and copies only the display fields, not pushID or the
		// stored times.
		C2DMResource res = map.get(noticeID);

		intent.putExtra("title", res.title);
		intent.putExtra("msg", res.msg);
		intent.putExtra("ticker", res.ticker);
		intent.putExtra("noticeID", res.noticeID);
		intent.putExtra("type", res.type);
		intent.putExtra("icon", res.icon);
		intent.putExtra("sound", res.sound);
		intent.putExtra("active", res.active);
		intent.putExtra("packageName", res.packageName);
	}
}
