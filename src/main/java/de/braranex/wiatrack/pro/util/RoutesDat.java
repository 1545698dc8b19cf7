/*
 * In-memory form of a routes.dat file, holding the header's version and code page plus its routes
 * in file order. getRoutes returns the live vector, and setRoutes swaps it for another.
 */
package de.braranex.wiatrack.pro.util;

class RoutesDat {
	private String fileVersion;
	private String codePage;
	private java.util.Vector<Route> routes = new java.util.Vector<Route>();

	public String getFileVersion() {
		return fileVersion;
	}

	public void setFileVersion(String fileVersion) {
		this.fileVersion = fileVersion;
	}

	public String getCodePage() {
		return codePage;
	}

	public void setCodePage(String codePage) {
		this.codePage = codePage;
	}

	public java.util.Vector<Route> getRoutes() {
		return routes;
	}

	public void setRoutes(java.util.Vector<Route> routes) {
		this.routes = routes;
	}

	public void addRoute(Route route) {
		routes.add(route);
	}

}
