// Stand-in for the chart library's (org.achartengine) data set, under the obfuscated name the app
// calls: the series to draw, in the order they are added.
package org.achartengine.g;

import java.util.ArrayList;
import java.util.List;

public class g {

	private final List<h> series = new ArrayList<>();

	/** Adds a series. */
	public void c(h s) {
		series.add(s);
	}

	/** Number of series; read by the stand-in's chart view. */
	public int getSeriesCount() {
		return series.size();
	}

	/** Series index; read by the stand-in's chart view. */
	public h getSeries(int index) {
		return series.get(index);
	}
}
