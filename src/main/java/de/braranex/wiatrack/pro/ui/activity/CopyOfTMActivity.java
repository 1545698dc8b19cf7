/*
 * A single-layout variant of the tracking screen. It clears the new-message notification whenever
 * it resumes and forwards camera results to the message list fragment in its layout. onResume and
 * onActivityResult use fields set in onCreate, which the activity lifecycle always runs first.
 */
package de.braranex.wiatrack.pro.ui.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import de.braranex.wiatrack.pro.WiatrackApplication;
import de.braranex.wiatrack.pro.lib.R;
import de.braranex.wiatrack.pro.ui.fragment.MessageListFragment;
import de.braranex.wiatrack.pro.util.PhotoHelper;

public class CopyOfTMActivity extends FragmentActivity{
	private WiatrackApplication mApp;		
    private NotificationManager notificationMgr;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tm);		
		mApp = ((WiatrackApplication)getApplication());
		notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);                

        
	}

	@Override
    protected void onResume() {
        super.onResume();
        // Remove notification (if present)
        notificationMgr.cancel(R.string.new_message_notification);
    }    
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case PhotoHelper.TAKE_PICTURE: {
                // findFragmentById returns null if the layout holds no such fragment, and that
                // null is passed on to PhotoHelper unchanged.
                MessageListFragment messageListFragment =
                        (MessageListFragment)getSupportFragmentManager().findFragmentById(R.id.messagelist_fragment);
                
                PhotoHelper.onPhotoTaken(resultCode, this, messageListFragment, mApp);
            }
        }
    }


}
