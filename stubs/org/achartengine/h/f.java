// Stand-in for the chart library's (org.achartengine) series style, under the obfuscated name the
// app calls: the colour, line width and point style one series is drawn with.
package org.achartengine.h;

import android.graphics.Color;

import org.achartengine.f.m;

public class f {

	private int color = Color.BLUE;
	private m pointStyle;
	private boolean fillPoints;
	private float lineWidth = 1;
	private boolean w;
	private float t;

	/** Line colour. */
	public void u(int color) {
		this.color = color;
	}

	/** Point style. */
	public void Q(m pointStyle) {
		this.pointStyle = pointStyle;
	}

	/** Whether the point marks are filled. */
	public void N(boolean fillPoints) {
		this.fillPoints = fillPoints;
	}

	/** Line width in pixels. */
	public void O(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	/** Kept only. */
	public void w(boolean value) {
		this.w = value;
	}

	/** Kept only. */
	public void t(float value) {
		this.t = value;
	}

	/** Read by the stand-in's chart view. */
	public int getColor() {
		return color;
	}

	/** Read by the stand-in's chart view. */
	public m getPointStyle() {
		return pointStyle;
	}

	/** Read by the stand-in's chart view. */
	public boolean isFillPoints() {
		return fillPoints;
	}

	/** Read by the stand-in's chart view. */
	public float getLineWidth() {
		return lineWidth;
	}
}
