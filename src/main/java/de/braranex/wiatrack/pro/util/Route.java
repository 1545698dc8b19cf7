/*
 * One route from routes.dat, holding its name, its start and finish flags, and an ordered vector
 * of points. The name "[CURRENT]" marks the route that writeCurrentRoute replaces.
 */
package de.braranex.wiatrack.pro.util;

class Route {
	public static final String CURRENT_ROUTE_FLAG = "[CURRENT]";
	private String routeName;
	private boolean hasStart = false;
	private boolean hasFinish = false;
	private java.util.Vector<RoutePoint> points = new java.util.Vector<RoutePoint>();

	public String getRouteName() {
		return routeName;
	}

	public void setRouteName(String routeName) {
		this.routeName = routeName;
	}

	/**
	 * Returns the live vector, so callers add points to the route directly.
	 */
	public java.util.Vector<RoutePoint> getPoints() {
		return points;
	}

	public void setPoints(java.util.Vector<RoutePoint> points) {
		this.points = points;
	}

	public boolean hasStart() {
		return hasStart;
	}

	public void setHasStart(boolean hasStart) {
		this.hasStart = hasStart;
	}

	public boolean hasFinish() {
		return hasFinish;
	}

	public void setHasFinish(boolean hasFinish) {
		this.hasFinish = hasFinish;
	}

	public boolean isCurrentRoute() {
		// Ignores case; a null name counts as not current.
		return CURRENT_ROUTE_FLAG.equalsIgnoreCase(routeName);
	}

}
