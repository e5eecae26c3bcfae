// Stand-in for the chart library's (org.achartengine) point style: CIRCLE marks each point of a
// series with a circle.
package org.achartengine.chart;

public enum PointStyle {
	CIRCLE
}
