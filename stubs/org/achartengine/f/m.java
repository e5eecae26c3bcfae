// Stand-in for the chart library's (org.achartengine) point style, under the obfuscated name the
// app calls: CIRCLE marks each point of a series with a circle.
package org.achartengine.f;

public enum m {
	CIRCLE
}
