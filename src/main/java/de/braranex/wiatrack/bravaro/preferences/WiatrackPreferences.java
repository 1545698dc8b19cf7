/*
 * Adds one preference key, for playing a sound when a message arrives, to the inherited preference
 * constants.
 */
package de.braranex.wiatrack.bravaro.preferences;

public class WiatrackPreferences extends de.braranex.wiatrack.preferences.WiatrackPreferences {
    public static final String PLAY_SOUND_ON_MESSAGE_RECEIVE = "PlaySoundOnMessageReceive";
}
