/*
 * Mutable Spring event holding click coordinates and how many screens are present.
 */
package ch.dorvovex.mycloud.desktop.client.event.lifecycle;

import ch.dorvovex.mycloud.desktop.client.event.AbstractApplicationEvent;

public class MouseClickEvent extends AbstractApplicationEvent {

	private static final long serialVersionUID = -6673949513583736981L;

	private int x;
	private int y;
	/**
	 * Keeps the default of 1 when the two-argument constructor is used.
	 */
	private int screenCounter = 1;

	public MouseClickEvent(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public MouseClickEvent(int x, int y, int screenCounter) {
		this.x = x;
		this.y = y;
		this.screenCounter = screenCounter;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getScreenCounter() {
		return screenCounter;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void setScreenCounter(int screenCounter) {
		this.screenCounter = screenCounter;
	}

	/**
	 * True only for counts above one: 2 gives true, while 1, 0 or a negative value gives false.
	 */
	public boolean isMultipleScreen() {
		return screenCounter > 1;
	}
}
