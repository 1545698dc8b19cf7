package de.braranex.wiatrack.pro.util;

import android.content.Context;
import android.text.TextUtils;

import de.braranex.wiatrack.pro.lib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * An alarm text from the server: a first line "Alarm", then one line per detail, such as
 * "Unit: Truck 7" or a link to a picture. It is shown as HTML, links clickable.
 */
public class WSCMessage {

	public static final String HEADER = "Alarm";

	private final List<String> lines = new ArrayList<String>();

	/** @return null unless the text starts with "Alarm\n" and has at least one detail line */
	public static WSCMessage parseWSCMessage(String text) {
		if (text == null || !text.startsWith(HEADER + "\n")) {
			return null;
		}
		WSCMessage msg = new WSCMessage();
		for (String line : text.substring(HEADER.length() + 1).split("\n")) {
			if (line.trim().length() > 0) {
				msg.lines.add(line.trim());
			}
		}
		return msg.lines.isEmpty() ? null : msg;
	}

	public String toString(Context context) {
		StringBuilder html = new StringBuilder("<b>").append(HEADER).append("</b>");
		for (String line : lines) {
			html.append("<br/>");
			if (line.startsWith("http://") || line.startsWith("https://")) {
				String lower = line.toLowerCase();
				String label = lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
						? context.getString(R.string.wsc_image) : line;
				html.append("<a href=\"").append(TextUtils.htmlEncode(line)).append("\">")
						.append(TextUtils.htmlEncode(label)).append("</a>");
			} else {
				html.append(TextUtils.htmlEncode(line));
			}
		}
		return html.toString();
	}
}
