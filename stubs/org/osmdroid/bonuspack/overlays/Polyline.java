/*
 * Stand-in for osmbonuspack's Polyline overlay (org.osmdroid.bonuspack.overlays), which no
 * registry serves: an osmdroid 4.2 overlay that draws its points as a line in its colour and
 * width. Only the members that the map code calls are here.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.List;

public class Polyline extends Overlay {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private List<GeoPoint> points = new ArrayList<GeoPoint>();
	private boolean visible = true;

	public Polyline(Context context) {
		super(context);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFF000000);
		paint.setStrokeWidth(10f);
	}

	public void setColor(int color) {
		paint.setColor(color);
	}

	public void setWidth(float width) {
		paint.setStrokeWidth(width);
	}

	public void setPoints(List<GeoPoint> points) {
		this.points = new ArrayList<GeoPoint>(points);
	}

	public List<GeoPoint> getPoints() {
		return points;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || !visible || points.size() < 2) {
			return;
		}
		Projection projection = mapView.getProjection();
		Path path = new Path();
		Point screen = new Point();
		for (int i = 0; i < points.size(); i++) {
			projection.toPixels(points.get(i), screen);
			if (i == 0) {
				path.moveTo(screen.x, screen.y);
			} else {
				path.lineTo(screen.x, screen.y);
			}
		}
		canvas.drawPath(path, paint);
	}
}
