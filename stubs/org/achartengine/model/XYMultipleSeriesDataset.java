// Stand-in for the chart library's (org.achartengine) data set: the series to draw, in the order
// they are added.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {

	private final List<XYSeries> series = new ArrayList<>();

	/** Adds a series. */
	public void addSeries(XYSeries s) {
		series.add(s);
	}

	/** Number of series; read by the stand-in's chart view. */
	public int getSeriesCount() {
		return series.size();
	}

	/** Series index; read by the stand-in's chart view. */
	public XYSeries getSeries(int index) {
		return series.get(index);
	}
}
