// Stand-in for the chart library's (org.achartengine) chart style: the series styles, the y range
// and the margin colour; the other settings are kept. Members whose library name the app's calls
// don't show keep the name the app calls.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {

	private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<>();
	private double yMin = Double.NaN;
	private double yMax = Double.NaN;
	private int marginsColor;
	private float labelsTextSize;
	private int j2;
	private boolean r0;
	private boolean panX;
	private boolean panY;
	private boolean zoomX;
	private boolean zoomY;
	private boolean n0;
	private boolean j0;
	private boolean m0;
	private int r;

	/** Adds the style of the next series. */
	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		seriesRenderers.add(renderer);
	}

	/** Lowest y shown. */
	public void setYAxisMin(double yMin) {
		this.yMin = yMin;
	}

	/** Highest y shown. */
	public void setYAxisMax(double yMax) {
		this.yMax = yMax;
	}

	/** Colour of the margins around the plot. */
	public void setMarginsColor(int marginsColor) {
		this.marginsColor = marginsColor;
	}

	/** Label text size; kept (the stand-in draws no labels). */
	public void setLabelsTextSize(float labelsTextSize) {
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

	/** Panning along x and y; kept (the chart is drawn into a bitmap). */
	public void setPanEnabled(boolean x, boolean y) {
		this.panX = x;
		this.panY = y;
	}

	/** Zooming along x and y; kept (the chart is drawn into a bitmap). */
	public void setZoomEnabled(boolean x, boolean y) {
		this.zoomX = x;
		this.zoomY = y;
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
	public XYSeriesRenderer getSeriesRenderer(int index) {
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
