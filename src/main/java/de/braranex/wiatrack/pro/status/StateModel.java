/*
 * Holds one selectable state (text, value, color, default flag) and parses states from text, one
 * per line with semicolon-separated fields. parseStatesFromString splits on newlines and hands
 * each line to parseStateFromString. That method picks a layout by field count: three fields are
 * text;color;default, and otherwise text;value;color;default, with missing trailing fields left
 * unset. The value defaults to the text.
 */
package de.braranex.wiatrack.pro.status;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class StateModel {
	private String text;
	private String value;
	private int color;
	private boolean defaultState;
	
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public int getColor() {
		return color;
	}
	public void setColor(int color) {
		this.color = color;
	}
	public boolean isDefaultState() {
		return defaultState;
	}
	public void setDefaultState(boolean defaultState) {
		this.defaultState = defaultState;
	}
	/**
	 * Returns null for null input, and also for input made only of newlines, since that splits to
	 * zero elements. Otherwise the list has one entry per line and may hold null for lines that
	 * are rejected.
	 */
	public static List<StateModel> parseStatesFromString(String statesString) {
		List<StateModel> retVal = null;
		if (statesString != null) {
			String[] strings = statesString.split("\n");
			
			if (strings.length > 0) {
				retVal = new ArrayList<StateModel>();
				for (int i = 0; i < strings.length; i++) {
					retVal.add(StateModel.parseStateFromString(strings[i]));
				}

			}
		}
		return retVal;
	}
	
	public static StateModel parseStateFromString(String stateString) {
		StateModel state;
		String[] strings = stateString.split(";");
		// split drops trailing empty fields, so "a;b;;" counts as two fields (text a, value b),
		// and ";;;" counts as zero, which yields null.
		if (strings.length  == 0 || strings.length  > 4)
			state = null;
		else if (strings.length  == 3)
		{
			//text;color;default_state
			state = new StateModel();		
			state.setText(strings[0]);
			state.setValue(strings[0]);
			if (strings.length  >= 2)
			try {
				// Color.parseColor accepts #RRGGBB, #AARRGGBB or a known color name; anything else
				// throws IllegalArgumentException.
				state.setColor(Color.parseColor(strings[1]));
			} catch (IllegalArgumentException ex) {
				// An unknown color name falls back to opaque white.
				state.setColor(Color.WHITE);
			}
			// Boolean.valueOf is true only for "true", ignoring case; any other text gives false.
			if (strings.length  >= 3)
				state.setDefaultState(Boolean.valueOf(strings[2]));
		}
		else
		{
			//text;value;color;default_state
			state = new StateModel();		
			state.setText(strings[0]);
			// With one or two fields the color stays 0, which is fully transparent, and
			// defaultState stays false.
			state.setValue(strings[0]);
			if (strings.length  >= 2)
				state.setValue(strings[1]);
			if (strings.length  >= 3)
				try {
					state.setColor(Color.parseColor(strings[2]));
				} catch (IllegalArgumentException ex) {
					state.setColor(Color.WHITE);
				}
			if (strings.length  >= 4)
				state.setDefaultState(Boolean.valueOf(strings[3]));
		}
	
		
		return state;

	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
