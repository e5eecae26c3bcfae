// Stand-in for the chart library's (org.achartengine) point series, under the obfuscated name the
// app calls: a named list of (x, y) points, kept in the order they are added.
package org.achartengine.g;

import java.util.ArrayList;
import java.util.List;

public class h {

	private final String title;
	private final List<double[]> points = new ArrayList<>();

	public h(String title) {
		this.title = title;
	}

	/** Adds the point (x, y). */
	public void a(double x, double y) {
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
