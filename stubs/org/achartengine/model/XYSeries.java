// Stand-in for the chart library's (org.achartengine) point series: a named list of (x, y) points,
// kept in the order they are added.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {

	private final String title;
	private final List<double[]> points = new ArrayList<>();

	public XYSeries(String title) {
		this.title = title;
	}

	/** Adds the point (x, y). */
	public void add(double x, double y) {
		points.add(new double[] { x, y });
	}

	/** Number of points; read by the stand-in's chart view. */
	public int getItemCount() {
		return points.size();
	}

	/** x of point index; read by the stand-in's chart view. */
	public double getX(int index) {
		return points.get(index)[0];
	}

	/** y of point index; read by the stand-in's chart view. */
	public double getY(int index) {
		return points.get(index)[1];
	}
}
