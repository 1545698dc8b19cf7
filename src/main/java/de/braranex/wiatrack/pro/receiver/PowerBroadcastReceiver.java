/*
 * Reuses the bravaro power broadcast handling unchanged under this package.
 */
package de.braranex.wiatrack.pro.receiver;

public class PowerBroadcastReceiver extends de.braranex.wiatrack.bravaro.receiver.PowerBroadcastReceiver {
}
