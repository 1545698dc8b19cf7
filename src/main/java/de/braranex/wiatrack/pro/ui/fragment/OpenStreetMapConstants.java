package de.braranex.wiatrack.pro.ui.fragment;

/**
 * The map screen's name for osmdroid's map view constants.
 */
interface OpenStreetMapConstants extends org.osmdroid.views.util.constants.MapViewConstants {
}
