// Stand-in for the chart library's (org.achartengine) chart factory: getLineChartView builds a line
// chart view that draws each series as a polyline in its style's colour and width, with circles at
// the points when the style asks for them.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ChartFactory {

	/** A line chart of the data set, drawn with the chart style. */
	public static View getLineChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		return new LineChartView(context, dataset, renderer);
	}

	private static class LineChartView extends View {

		private final XYMultipleSeriesDataset dataset;
		private final XYMultipleSeriesRenderer renderer;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		LineChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
			super(context);
			this.dataset = dataset;
			this.renderer = renderer;
		}

		/**
		 * Unlike the achartengine line chart, no axes, grid, labels or legend are drawn, only the
		 * margin bands, the series lines and the point circles.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// Not laid out when drawn straight into a bitmap: then the canvas gives the size.
			int width = getWidth() > 0 ? getWidth() : canvas.getWidth();
			int height = getHeight() > 0 ? getHeight() : canvas.getHeight();
			if (width <= 0 || height <= 0) {
				return;
			}

			// x runs from the smallest to the largest x of the data.
			double minX = Double.MAX_VALUE;
			double maxX = -Double.MAX_VALUE;
			double minY = Double.MAX_VALUE;
			double maxY = -Double.MAX_VALUE;
			// The margin comes from the widest series style rather than from set margins. For
			// example, a line width of 3 with circles gives a radius of 3 + 1.5 = 4.5, so the
			// margin is 4.5 + 3 = 7.5 px on every side.
			float margin = 0;
			int seriesCount = Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
			for (int s = 0; s < seriesCount; s++) {
				XYSeries series = dataset.getSeries(s);
				for (int i = 0; i < series.getItemCount(); i++) {
					minX = Math.min(minX, series.getX(i));
					maxX = Math.max(maxX, series.getX(i));
					minY = Math.min(minY, series.getY(i));
					maxY = Math.max(maxY, series.getY(i));
				}
				margin = Math.max(margin, pointRadius(renderer.getSeriesRenderer(s)) + renderer.getSeriesRenderer(s).getLineWidth());
			}
			if (minX > maxX) {
				return; // no points
			}

			// y runs from the style's lowest to its highest y; the data's range when they are not set.
			double yMin = Double.isNaN(renderer.getYMin()) ? minY : renderer.getYMin();
			double yMax = Double.isNaN(renderer.getYMax()) ? maxY : renderer.getYMax();

			float left = margin;
			float top = margin;
			float right = width - margin;
			float bottom = height - margin;

			paint.setStyle(Paint.Style.FILL);
			paint.setColor(renderer.getMarginsColor());
			canvas.drawRect(0, 0, width, top, paint);
			canvas.drawRect(0, bottom, width, height, paint);
			canvas.drawRect(0, top, left, bottom, paint);
			canvas.drawRect(right, top, width, bottom, paint);

			for (int s = 0; s < seriesCount; s++) {
				XYSeries series = dataset.getSeries(s);
				XYSeriesRenderer style = renderer.getSeriesRenderer(s);
				int count = series.getItemCount();
				if (count == 0) {
					continue;
				}

				float[] xs = new float[count];
				float[] ys = new float[count];
				Path path = new Path();
				for (int i = 0; i < count; i++) {
					xs[i] = (float) (maxX > minX
							? left + (series.getX(i) - minX) / (maxX - minX) * (right - left)
							: (left + right) / 2);
					ys[i] = (float) (yMax > yMin
							? bottom - (series.getY(i) - yMin) / (yMax - yMin) * (bottom - top)
							: (top + bottom) / 2);
					if (i == 0) {
						path.moveTo(xs[i], ys[i]);
					} else {
						path.lineTo(xs[i], ys[i]);
					}
				}

				paint.setColor(style.getColor());
				paint.setStrokeWidth(style.getLineWidth());
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeJoin(Paint.Join.ROUND);
				paint.setStrokeCap(Paint.Cap.ROUND);
				canvas.drawPath(path, paint);

				if (style.getPointStyle() == PointStyle.CIRCLE) {
					paint.setStyle(style.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
					float radius = pointRadius(style);
					for (int i = 0; i < count; i++) {
						canvas.drawCircle(xs[i], ys[i], radius, paint);
					}
				}
			}
		}

		private static float pointRadius(XYSeriesRenderer style) {
			return style.getPointStyle() == PointStyle.CIRCLE ? style.getLineWidth() + 1.5f : 0;
		}
	}
}
