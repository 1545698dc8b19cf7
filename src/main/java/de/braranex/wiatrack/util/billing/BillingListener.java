/*
 * Callbacks reporting billing fetch, purchase and consume outcomes, and whether each came from
 * cache.
 */
package de.braranex.wiatrack.util.billing;

public interface BillingListener
{
  void onBillingInfoFetched(boolean success, boolean fromCache);
  void onPurchaseFinished(boolean success, boolean fromCache);
  void onConsumed(boolean success, boolean fromCache);
}
