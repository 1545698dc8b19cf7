/*
 * Helpers for another app's routes.dat file on external storage and for ending that app's
 * background process by name. writeCurrentRoute reads the file into a RoutesDat, decoding it in
 * the code page its header names. It then drops any route flagged current, appends a new one with
 * a start and a finish point, and writes everything back in the same code page. Parsing is
 * all-or-nothing: any malformed line makes readRoutesDat return null.
 */
package de.braranex.wiatrack.pro.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Vector;

public class CityGuideHelper {

	private static final String TAG = "CityGuideHelper";
	private static final Object CITYGUIDE_PROCESSNAME = "cityguide.probki.net";

	/**
	 * Checks every running process and kills each one whose name matches exactly, passing that
	 * process name to killBackgroundProcesses.
	 */
	public static void killCityGuideProcess(Context ctx) {
		ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
		for (int i = 0; i < procInfos.size(); i++) {
			String pName = procInfos.get(i).processName;
			if (CITYGUIDE_PROCESSNAME.equals(pName)) {
				activityManager.killBackgroundProcesses(pName);
				Log.d(TAG, "CityGuide process killed.");
			}
		}
	}

	/**
	 * Write current route to routes.dat
	 */
	public static void writeCurrentRoute(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {

		String routesDatPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CityGuide/routes.dat";

		// Null here means the file is missing or could not be read or parsed.
		RoutesDat routesDat = readRoutesDat(routesDatPath);

		if (routesDat == null) {
			// A routes.dat that exists but can't be read keeps its routes; no route is written.
			if (new File(routesDatPath).exists()) {
				Log.d(TAG, "Can't read " + routesDatPath + ", the current route is not written.");
				return;
			}
			// Only a missing file is replaced by an empty default, with version 1 and code page
			// 65001.
			routesDat = makeDefaultRoutesDat();
		}

		// Deleting before adding leaves exactly one current route, placed after all the others.
		deleteCurrentRoute(routesDat);

		addCurrentRoute(routesDat, fromLatitude, fromLongitude, toLatitude, toLongitude);

		writeRoutesDatToFile(routesDatPath, routesDat);

	}

	/**
	 * Builds a new vector of the non-current routes in their old order; for example A, [current],
	 * B becomes A, B, because the flag test ignores case.
	 */
	private static void deleteCurrentRoute(RoutesDat routesDat) {
		java.util.Vector<Route> routes = routesDat.getRoutes();
		Vector<Route> routesNew = new Vector<Route>();
		for (Route route : routes) {
			if (!route.isCurrentRoute()) {
				routesNew.add(route);
			}

		}
		routesDat.setRoutes(routesNew);
	}

	private static void writeRoutesDatToFile(String routesDatPath, RoutesDat routesDat) {
		File routesDatFile = new File(routesDatPath);
		try {
			// Opened in overwrite mode, so the old content is replaced in full.
			FileOutputStream fos = new FileOutputStream(routesDatFile, false);
			StringBuffer sb = new StringBuffer();
			// Write header
			sb.append(routesDat.getFileVersion());
			sb.append("|router|");
			sb.append(routesDat.getCodePage());
			sb.append("\n");
			// Each route is a "#name|start|finish" line with 1 or 0 flags, followed by one
			// "name|latitude|longitude" line per point; a new current route writes
			// "#[CURRENT]|1|1", then its Start and Finish lines.
			for (Route route : routesDat.getRoutes()) {
				sb.append("#");
				sb.append(route.getRouteName());
				sb.append("|");
				sb.append(route.hasStart() ? "1" : "0");
				sb.append("|");
				sb.append(route.hasFinish() ? "1" : "0");
				sb.append("\n");
				for (RoutePoint point : route.getPoints()) {
					sb.append(point.getName());
					sb.append("|");
					// Doubles pass through Double.toString, so 1.01 is written as 1.01 while
					// 0.0001 becomes 1.0E-4, which parseDouble still reads back.
					sb.append("" + point.getLatitude());
					sb.append("|");
					sb.append("" + point.getLongitude());
					sb.append("\n");
				}
			}
			// Write buffer to file in the code page that the header names
			byte[] buffer;
			try {
				buffer = sb.toString().getBytes(charsetName(routesDat.getCodePage()));
			} catch (UnsupportedEncodingException e) {
				// Fallback: write buffer with platform default encoding
				buffer = sb.toString().getBytes();
			}
			fos.write(buffer);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private static void addCurrentRoute(RoutesDat routesDat, double fromLatitude, double fromLongitude, double toLatitude,
			double toLongitude) {
		Route currentRoute = new Route();
		currentRoute.setRouteName(Route.CURRENT_ROUTE_FLAG);
		currentRoute.setHasStart(true);
		currentRoute.setHasFinish(true);

		RoutePoint start = new RoutePoint();
		start.setName("Start");
		start.setLatitude(fromLatitude);
		start.setLongitude(fromLongitude);

		RoutePoint finish = new RoutePoint();
		finish.setName("Finish");
		finish.setLatitude(toLatitude);
		finish.setLongitude(toLongitude);

		currentRoute.getPoints().add(start);
		currentRoute.getPoints().add(finish);

		routesDat.getRoutes().add(currentRoute);
	}

	private static RoutesDat makeDefaultRoutesDat() {
		RoutesDat routesDat = new RoutesDat();
		routesDat.setCodePage("65001");
		routesDat.setFileVersion("1");
		return routesDat;
	}

	private static RoutesDat readRoutesDat(String routesDatPath) {
		RoutesDat routesDat = new RoutesDat();
		File file = new File(routesDatPath);

		// Any exception from reading or parsing, including a number that fails to parse, discards
		// the whole result and returns null.
		try {
			BufferedReader input = new BufferedReader(new StringReader(readInCodePage(file)));
			try {
				String line = null;
				Route tmpRoute = null;
				boolean headerRead = false;
				boolean routesHeaderRead = false;
				while ((line = input.readLine()) != null) {
					if (line.length() == 0)
						continue; // skip empty lines

					if (!headerRead) {

						parseHeader(line, routesDat);

						headerRead = true;
						continue;
					}

					if (line.startsWith("#")) {
						tmpRoute = new Route();
						parseRouteHeader(line, tmpRoute);
						routesHeaderRead = true;
						routesDat.getRoutes().add(tmpRoute);
						continue;
					}

					// Point lines before the first route header are skipped; later ones join the
					// most recent route.
					if (routesHeaderRead) {
						RoutePoint point = new RoutePoint();
						parseRoutePoint(line, point);
						tmpRoute.getPoints().add(point);
					}
				}
			} finally {
				input.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			routesDat = null;
		}
		return routesDat;
	}

	/**
	 * The Java name of a routes.dat code page: 65001 is UTF-8, the others are Windows code pages.
	 */
	private static String charsetName(String codePage) {
		// Any other value gets a prefix, so 1251 becomes Cp1251.
		return "65001".equals(codePage) ? "UTF-8" : "Cp" + codePage;
	}

	/**
	 * The whole file, decoded in the code page that its header line names.
	 */
	private static String readInCodePage(File file) throws IOException, ParseException {
		// The whole file is read into memory at once, sized from File.length().
		byte[] bytes = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(bytes);
		} finally {
			in.close();
		}
		// The header is plain ASCII, so it reads the same in every code page.
		RoutesDat header = new RoutesDat();
		// Leading blank lines are trimmed, matching readRoutesDat's skipping; an empty file yields
		// an empty header line, which parseHeader rejects.
		parseHeader(new String(bytes, "ISO-8859-1").trim().split("\r?\n")[0], header);
		return new String(bytes, charsetName(header.getCodePage()));
	}

	private static void parseRoutePoint(String line, RoutePoint point) throws ParseException {
		if (line == null || line.length() == 0) {
			throw new ParseException("Can't parse empty route point.");
		}
		String[] tokens = line.split("\\|");

		// Exactly three fields are required, so a point name containing "|" makes the whole file
		// unreadable.
		if (tokens == null || tokens.length != 3) {
			throw new ParseException("Can't parse route point: " + line);
		}

		point.setName(tokens[0]);
		point.setLatitude(Double.parseDouble(tokens[1]));
		point.setLongitude(Double.parseDouble(tokens[2]));

	}

	private static void parseRouteHeader(String line, Route tmpRoute) throws ParseException {
		if (line == null || !line.startsWith("#")) {
			throw new ParseException("Can't parse route header: " + line);
		}
		String[] tokens = line.substring(1).split("\\|");

		if (tokens == null || tokens.length != 3) {
			throw new ParseException("Can't parse route header: " + line);
		}

		tmpRoute.setRouteName(tokens[0]);
		// Only the exact text "1" sets a flag; "0" or anything else clears it.
		tmpRoute.setHasStart("1".equals(tokens[1]));
		tmpRoute.setHasFinish("1".equals(tokens[2]));
	}

	private static void parseHeader(String line, RoutesDat routesDat) throws ParseException {
		String[] tokens = line.split("\\|");
		// String.split drops trailing empty fields, so a header such as "1|router|" gives two
		// tokens and fails; the middle field is matched regardless of case.
		if (tokens == null || tokens.length != 3 || !"router".equalsIgnoreCase(tokens[1])) {
			throw new ParseException("Can't parse routes.dat header: " + line);
		}

		routesDat.setFileVersion(tokens[0]);
		routesDat.setCodePage(tokens[2]);
	}

	/**
	 * Reads one file, replaces its current route with fixed test coordinates, and writes the
	 * result to a second file, leaving the source unchanged.
	 */
	public static void main(String[] args) {
		RoutesDat rd = readRoutesDat("/home/devuser/Desktop/cityguide/routes1.dat");
		if (rd == null) {
			rd = makeDefaultRoutesDat();
		}
		deleteCurrentRoute(rd);
		addCurrentRoute(rd, 1.01, 1.01, 1.02, 1.02);
		writeRoutesDatToFile("/home/devuser/Desktop/cityguide/routes2.dat", rd);
	}

}
