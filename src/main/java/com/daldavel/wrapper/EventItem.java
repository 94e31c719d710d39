package com.daldavel.wrapper;

/**
 * One queued touch: its type code, position and the number of points down with it.
 */
public class EventItem {
	/**
	 * One of the WrapperEventHandler type codes. param1 and param2 are x and y in view pixels,
	 * truncated.
	 */
	private final int type;
	private final int param1;
	private final int param2;
	private final int touchCount;

	public EventItem(int type, int x, int y, int touchCount) {
		this.type = type;
		this.param1 = x;
		this.param2 = y;
		this.touchCount = touchCount;
	}

	public int getType() { return type; }
	public int getParam1() { return param1; }
	public int getParam2() { return param2; }
	public int getTouchCount() { return touchCount; }
}
