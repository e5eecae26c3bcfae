// Stand-in for the chart library's (org.achartengine) chart style, under the obfuscated name the
// app calls: the series styles, the y range and the margin colour; the other settings are kept.
package org.achartengine.h;

import java.util.ArrayList;
import java.util.List;

public class e {

	private final List<f> seriesRenderers = new ArrayList<>();
	private double yMin = Double.NaN;
	private double yMax = Double.NaN;
	private int marginsColor;
	private float labelsTextSize;
	private int j2;
	private boolean r0;
	private boolean a2X;
	private boolean a2Y;
	private boolean e2X;
	private boolean e2Y;
	private boolean n0;
	private boolean j0;
	private boolean m0;
	private int r;

	/** Adds the style of the next series. */
	public void b(f renderer) {
		seriesRenderers.add(renderer);
	}

	/** Lowest y shown. */
	public void t2(double yMin) {
		this.yMin = yMin;
	}

	/** Highest y shown. */
	public void r2(double yMax) {
		this.yMax = yMax;
	}

	/** Colour of the margins around the plot. */
	public void Y1(int marginsColor) {
		this.marginsColor = marginsColor;
	}

	/** Label text size; kept (the stand-in draws no labels). */
	public void a0(float labelsTextSize) {
		this.labelsTextSize = labelsTextSize;
	}

	/** Kept only. */
	public void j2(int value) {
		this.j2 = value;
	}

	/** Kept only. */
	public void r0(boolean value) {
		this.r0 = value;
	}

	/** Kept only. */
	public void a2(boolean x, boolean y) {
		this.a2X = x;
		this.a2Y = y;
	}

	/** Kept only. */
	public void E2(boolean x, boolean y) {
		this.e2X = x;
		this.e2Y = y;
	}

	/** Kept only. */
	public void n0(boolean value) {
		this.n0 = value;
	}

	/** Kept only. */
	public void j0(boolean value) {
		this.j0 = value;
	}

	/** Kept only. */
	public void m0(boolean value) {
		this.m0 = value;
	}

	/** Kept only. */
	public void R(int value) {
		this.r = value;
	}

	/** Read by the stand-in's chart view. */
	public int getSeriesRendererCount() {
		return seriesRenderers.size();
	}

	/** Read by the stand-in's chart view. */
	public f getSeriesRenderer(int index) {
		return seriesRenderers.get(index);
	}

	/** Read by the stand-in's chart view; NaN when not set. */
	public double getYMin() {
		return yMin;
	}

	/** Read by the stand-in's chart view; NaN when not set. */
	public double getYMax() {
		return yMax;
	}

	/** Read by the stand-in's chart view. */
	public int getMarginsColor() {
		return marginsColor;
	}
}
