// Stand-in for the chart library's (org.achartengine) series style: the colour, line width and
// point style one series is drawn with. Members whose library name the app's calls don't show keep
// the name the app calls.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

/**
 * Unlike the library's class, this stub does not extend SimpleSeriesRenderer.
 */
public class XYSeriesRenderer {

	private int color = Color.BLUE;
	/**
	 * Starts null here, unlike the library, which defaults to PointStyle.POINT.
	 */
	private PointStyle pointStyle;
	private boolean fillPoints;
	private float lineWidth = 1;
	private boolean w;
	private float t;

	/** Line colour. */
	public void setColor(int color) {
		this.color = color;
	}

	/** Point style. */
	public void setPointStyle(PointStyle pointStyle) {
		this.pointStyle = pointStyle;
	}

	/** Whether the point marks are filled. */
	public void setFillPoints(boolean fillPoints) {
		this.fillPoints = fillPoints;
	}

	/** Line width in pixels. */
	public void setLineWidth(float lineWidth) {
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
	public PointStyle getPointStyle() {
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
