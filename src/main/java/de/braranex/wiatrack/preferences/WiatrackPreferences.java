/*
 * Declares an empty public class with no fields or methods.
 */
package de.braranex.wiatrack.preferences;

public class WiatrackPreferences
{

}
