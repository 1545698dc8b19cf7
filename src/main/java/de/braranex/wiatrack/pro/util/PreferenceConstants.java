/*
 * An empty public class with no fields or methods.
 */
package de.braranex.wiatrack.pro.util;

public class PreferenceConstants {
}
