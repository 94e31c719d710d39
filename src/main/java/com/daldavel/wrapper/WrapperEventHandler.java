package com.daldavel.wrapper;

import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queues the view's touches for the GL thread: the UI thread adds, the renderer takes. Type codes
 * run in one series: single touch down, move, up, then multi touch down, move, up.
 */
public class WrapperEventHandler implements View.OnTouchListener {
	/**
	 * Six consecutive codes from Integer.MIN_VALUE + 1, in the order given in the class comment.
	 */
	public static final int TOUCH_DOWN = -2147483647;
	public static final int TOUCH_MOVE = -2147483646;
	public static final int TOUCH_UP = -2147483645;
	public static final int MULTI_TOUCH_DOWN = -2147483644;
	public static final int MULTI_TOUCH_MOVE = -2147483643;
	public static final int MULTI_TOUCH_UP = -2147483642;

	private static WrapperEventHandler wrapperEventHandler = new WrapperEventHandler();
	private final ConcurrentLinkedQueue<EventItem> events = new ConcurrentLinkedQueue<EventItem>();
	// Points the game has been told are down; the renderer keeps it as it hands events on.
	private volatile int pointCount = 0;

	public static WrapperEventHandler getInstance() {
		return wrapperEventHandler;
	}

	public boolean onTouch(View v, MotionEvent event) {
		int count = event.getPointerCount();
		int index = event.getActionIndex();
		int type;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:			type = TOUCH_DOWN;			break;
		case MotionEvent.ACTION_POINTER_DOWN:	type = MULTI_TOUCH_DOWN;	break;
		// A move counts as multi touch whenever more than one point is down.
		case MotionEvent.ACTION_MOVE:			type = count > 1 ? MULTI_TOUCH_MOVE : TOUCH_MOVE;	break;
		case MotionEvent.ACTION_POINTER_UP:		type = MULTI_TOUCH_UP;		break;
		// A cancel is passed on as an up, so the game is not left with a point held down.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:			type = TOUCH_UP;			break;
		// Other actions, such as hover, are left unconsumed.
		default:								return false;
		}
		// These are the coordinates of the pointer that changed; for a move that is pointer 0. On
		// an up, count still includes the lifting pointer.
		events.add(new EventItem(type, (int) event.getX(index), (int) event.getY(index), count));
		return true;
	}

	public boolean isEventEmpty() {
		return events.isEmpty();
	}

	public EventItem getEvent() {
		return events.poll();
	}

	public void SetPointCount(int count) {
		pointCount = count;
	}

	public void ResetPointCount() {
		pointCount = 0;
	}
}
