/*
 * An immutable pair of ints with no checks, so zero or negative sizes are stored as given.
 */
package com.elrolix.igshoutoutapp.ds;

/**
 * A width and height in pixels, for a view or a bitmap.
 */
public class Size {

	private int width;
	private int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
