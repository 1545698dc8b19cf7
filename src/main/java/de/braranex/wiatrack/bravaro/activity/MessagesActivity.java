/*
 * Shows today's messages from the database in a list and sends text typed into the edit field. On
 * create it registers itself with the application, which subscribes it to the current protocol and
 * to any protocol set later. An incoming text message event is posted to a Handler, which rebuilds
 * the list. onResume warns when messaging is not possible, marks the screen as on top and reloads;
 * onPause clears that mark. onDestroy unsubscribes from the protocol and clears the application's
 * reference.
 */
package de.braranex.wiatrack.bravaro.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.braranex.wiatrack.activity.WiaTrackerActivity;
import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.service.ProtocolEvent;
import de.braranex.wiatrack.service.ProtocolEventListener;
import de.braranex.wiatrack.bravaro.R;
import de.braranex.wiatrack.bravaro.WiatrackApplication;
import de.braranex.wiatrack.bravaro.db.DBHelper;
import de.braranex.wiatrack.bravaro.model.message.MessageAdapter;
import de.braranex.wiatrack.bravaro.protocol.MessageSender;

import java.util.ArrayList;
import java.util.List;

public class MessagesActivity extends WiaTrackerActivity implements MessageListContainer, ProtocolEventListener 
{
  protected DBHelper dbHelper = null; 
  private ListView menuList = null;  
  NotificationManager notificationMgr;
  /**
   * True between onResume and onPause. reloadMessages cancels the new-message notification only
   * while this is true, so a reload while the screen is hidden leaves the notification showing.
   */
  boolean runningOnTop = false;
  protected EditText messageEditText;
  protected WiatrackApplication app = null;
  
  /**
   * Built when the activity is constructed, so it is bound to that thread's looper. update posts
   * an empty message here, so the list is rebuilt on this handler's thread and not on the thread
   * that delivered the event.
   */
  Handler incomingMessageHandler = new Handler()
  {
    public void handleMessage(Message message)
    {
      reloadMessages();
    }
  };

  @Override  
  public void onCreate(Bundle savedInstanceState)   
  {      
      super.onCreate(savedInstanceState);     
      setContentView(R.layout.messages);
      setTitle(R.string.messages);
      
      app = (WiatrackApplication) this.getApplication();
      menuList = (ListView) findViewById(R.id.ListView_Messages);      
      dbHelper = app.getDbHelper();
      // Registers this screen for protocol events now if a protocol exists, otherwise when one is
      // set.
      app.setMessagesActivity(this);

      Button sendButton = (Button) findViewById(R.id.SendButton);
      messageEditText = (EditText) findViewById(R.id.EditText_NewMessage);
      
      sendButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          onSendButtonClick(messageEditText);          
        }
      });
      
      menuList.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemClicked,
            int position, long id)
        {
          // answering messages is not implemented
        }
      });
      
      notificationMgr =
          (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
  }

  public void reloadMessages()
  {
    // The cast requires getAllFromToday to return an ArrayList; any other List type would throw
    // ClassCastException here.
    ArrayList<de.braranex.wiatrack.model.Message> values = (ArrayList<de.braranex.wiatrack.model.Message>) fetchMessages();      
    MessageAdapter adapt = new MessageAdapter(getApplicationContext(), this, R.layout.message, values);      
    menuList.setAdapter(adapt);   
    // Selects the last row so the newest message is shown: with 5 messages position 4 is selected;
    // with none, position 0.
    menuList.setSelection(values.size() == 0 ? 0 : values.size() - 1);
    
    TextView text = (TextView) findViewById(R.id.message_text);
    // Skipped when no view with this id is found in the screen.
    if(text != null)
         Linkify.addLinks(text, Linkify.ALL);        

    if(runningOnTop)
      notificationMgr.cancel(R.string.new_message_notification);
    
  }  
  
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    super.onCreateOptionsMenu(menu);

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.messagesoptions, menu);

    MenuItem menuItem = menu.findItem(R.id.history_menu_item);
    // Each options item carries its own intent, so choosing it starts the history or settings
    // screen without further handling.
    menuItem.setIntent(new Intent(this, HistoryActivity.class));

    menuItem = menu.findItem(R.id.settings_menu_item);
    menuItem.setIntent(new Intent(this, SettingsActivity.class));
    
    return true;
  }

  private List<de.braranex.wiatrack.model.Message> fetchMessages()
  {
    return dbHelper.getAllFromToday(false);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    Protocol protocol = app.getProtocol();
    BackgroundService service = app.getBackgroundService();
    // The dialog appears if the service or protocol is missing or the protocol is not ready, but
    // the screen still goes on to load its messages.
    if(service == null || protocol == null || !protocol.isReadyForMessaging())
      MessageSender.showMessagingNotPossibleDialog(this);
    // Set before the reload so that reload also cancels a pending new-message notification.
    runningOnTop = true;
    reloadMessages();
  }
  
  @Override
  public void update(ProtocolEvent evt)
  {
    // All other event types are ignored.
    if(evt.getType() == ProtocolEvent.TYPE_INCOMING_TEXTMESSAGE)
    {
      incomingMessageHandler.sendMessage(new Message());
    }
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    runningOnTop = false;
  }

  @Override
  protected void onDestroy()
  {
    // The destroyed screen no longer gets protocol events, nor those of a later protocol.
    Protocol protocol = app.getProtocol();
    if(protocol != null)
      protocol.removeProtocolEventListener(this);
    app.setMessagesActivity(null);
    super.onDestroy();
  }
  
  protected void onSendButtonClick(EditText messageEditText)
  {
    String msgText = messageEditText.getText().toString();
    if(msgText == null || msgText.length() == 0)
      return;
    // The text is passed as both of the first two arguments, stamped with the current time and
    // given status SENDING_STATUS_NEW.
    de.braranex.wiatrack.model.Message msg = new de.braranex.wiatrack.model.Message(msgText, msgText, System.currentTimeMillis(), false, false, false, de.braranex.wiatrack.model.Message.SENDING_STATUS_NEW);
    // The list is reloaded and the field cleared only when the sender accepts the message; a
    // rejected message stays in the field so it can be sent again.
    if(MessageSender.releaseMessageForSending(this, msg))
    {
      reloadMessages();
      messageEditText.setText("");
    }
    
  }

  @Override
  public Activity getActivity()
  {    
    return this;
  }

}
