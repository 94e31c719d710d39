/*
 * A serializable record of one local push: the texts and options the notification shows, the
 * package it belongs to, and three times kept for scheduling. The constructor copies each argument
 * into the field of the same name and does no checks.
 */
package com.daldavel.module.c2dm;

import java.io.Serializable;

/**
 * One scheduled local push, saved with C2DMResourceHandler so its alarm can be re-armed.
 */
public class C2DMResource implements Serializable {
	/**
	 * Keeping this value fixed lets records saved earlier be read back, as long as the fields stay
	 * compatible with the stored form.
	 */
	private static final long serialVersionUID = 1L;

	String pushID, title, msg, ticker, noticeID, type, icon, sound, active, packageName;
	long elapsedRealtime, savedCurrentTime, triggerAtTime;

	public C2DMResource(String pushID, String title, String msg, String ticker, String noticeID, String type, String icon, String sound,
			String active, String packageName, long elapsedRealtime, long savedCurrentTime, long triggerAtTime) {
		this.pushID = pushID;
		this.title = title;
		this.msg = msg;
		this.ticker = ticker;
		this.noticeID = noticeID;
		this.type = type;
		this.icon = icon;
		this.sound = sound;
		this.active = active;
		this.packageName = packageName;
		this.elapsedRealtime = elapsedRealtime;
		this.savedCurrentTime = savedCurrentTime;
		this.triggerAtTime = triggerAtTime;
	}
}
