/*
 * Lets a message list owner be told to reload and expose its Activity.
 */
package de.braranex.wiatrack.bravaro.activity;

import android.app.Activity;

public interface MessageListContainer  
{
  public void reloadMessages(); 
  public Activity getActivity();
}
