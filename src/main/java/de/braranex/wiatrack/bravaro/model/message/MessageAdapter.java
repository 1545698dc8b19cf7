/*
 * Shows stored messages as list rows, one row per Message. getView fills each row through its
 * show* helpers: a navigation button, a direction arrow, a thumbnail or the text, the date, and a
 * delete button. A shared-preference listener keeps useNavigation in step with the
 * "ConnectedNavigation" setting, so the go button shows up once the setting changes. Deleting a
 * message asks the user to confirm, removes the database row and the image files, then asks the
 * container activity to reload the list.
 */
package de.braranex.wiatrack.bravaro.model.message;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.braranex.wiatrack.model.Message;
import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.bravaro.R;
import de.braranex.wiatrack.bravaro.WiatrackApplication;
import de.braranex.wiatrack.bravaro.activity.ImageActivity;
import de.braranex.wiatrack.bravaro.activity.MessageListContainer;
import de.braranex.wiatrack.bravaro.db.DBHelper;
import de.braranex.wiatrack.bravaro.receiver.ReceiverConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MessageAdapter extends ArrayAdapter<Message> implements
		OnSharedPreferenceChangeListener {

	private ArrayList<Message> items;
	private LayoutInflater vi = null;
	/**
	 * Read once in the constructor, then refreshed by onSharedPreferenceChanged.
	 */
	boolean useNavigation = false;
	MessageListContainer containerActivity;
	private SharedPreferences settings;
	private WiatrackApplication app;
	
	
	public MessageAdapter(Context context, MessageListContainer messagesActivity, int textViewResourceId,
			ArrayList<Message> items) {
		super(context, textViewResourceId, items);
		containerActivity = messagesActivity;
		
		// The adapter registers itself as a listener on the default preferences, so later changes
		// reach onSharedPreferenceChanged.
		this.settings = PreferenceManager.getDefaultSharedPreferences(context);	
		settings.registerOnSharedPreferenceChangeListener(this);
		
		this.useNavigation = fetchUseNavigationFlag(settings);
		
		this.app = (WiatrackApplication) context.getApplicationContext();
		
		vi = LayoutInflater.from(context);
		this.items = items;
	}

	/**
	 * Rows are recycled through convertView. Each show* helper therefore sets visibility and
	 * listeners in both branches, so a reused row never keeps state from another message.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = vi.inflate(R.layout.message, null);
		}
		
		Message msg = items.get(position);
		
		if (msg != null) {			
			showNavigationButton(v, msg);
			
			showIncomingOutgoingImage(v, msg);
							
			showImage(v, msg);
			
			showText(v, msg);
			
			showCloseButton(v, msg);	
		}
		return v;
	}

	private void showCloseButton(View v, Message o) {
		ImageButton bt = (ImageButton)v.findViewById(R.id.close_button);
		// The id and URIs are copied into finals so the dialog callback deletes the message this
		// row was bound to.
		final long messageId = o.getId();
		final Uri imageUri = o.getImage();
		final Uri thumbnailUri = o.getThumbnail();
		
		if ( null != bt )
		{
			bt.setOnClickListener( 
					new OnClickListener()
					{
						public void onClick( View v ){
							AlertDialog.Builder builder = new AlertDialog.Builder(containerActivity.getActivity());
							// Not cancelable, so the dialog closes only through yes or no. Only
							// yes deletes the message and reloads the list.
							builder.setMessage(R.string.delete_message)
							       .setCancelable(false)
							       .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
							        	   deleteMessage(messageId, imageUri, thumbnailUri);
							        	   containerActivity.reloadMessages();
							           }
							       })
							       .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
							                dialog.cancel();
							           }
							       });
							AlertDialog alert = builder.create();
							alert.show();
							
						}
					});
		}
	}

	private void showText(View v, Message o) {
		TextView bt = (TextView)v.findViewById(R.id.message_text);
		if ( null != bt )
		{
			// Text rows show the text, truncated by formatMessageText. Other rows hide the text
			// view; showImage shows their thumbnail instead.
			if ( o.isPureText() )
			{
				bt.setVisibility(View.VISIBLE);
				String s = formatMessageText( o.getMessageText() );
				bt.setText(s);
			}
			else
			{
				bt.setVisibility(View.GONE);
			}					
		}
		// The date is set for every row, text or image.
		bt = (TextView)v.findViewById(R.id.message_date);
		if ( null != bt )
		{
			String s = formatMessageDate( o.getDate() );
			bt.setText(s);
		}
	}

	private void showIncomingOutgoingImage(View v, Message o) {
		ImageView inOut = (ImageView)v.findViewById(R.id.ImageViewIncoming);
		if (null != inOut) {
			if(o.isIncoming()) {
				inOut.setImageResource(R.drawable.arrow_down_red);
			}
			else {
				inOut.setImageResource(R.drawable.arrow_up);
			}
		}
	}

	private void showImage(View v, Message msg) {
		ImageView view = (ImageView)v.findViewById(R.id.message_image);
		if (null != view)
		{
			if (msg.isPureText())
			{
				view.setVisibility(View.GONE);
			}
			else
			{
				try
				{
					view.setVisibility(View.VISIBLE);
					ContentResolver cr = view.getContext().getContentResolver();
					// The thumbnail is decoded at full size (inSampleSize 1). If its URI cannot be
					// opened, the catch shows the stock camera icon instead.
					InputStream in = cr.openInputStream(msg.getThumbnail());
					BitmapFactory.Options options=new BitmapFactory.Options();
					options.inSampleSize = 1;
					Bitmap thumb = BitmapFactory.decodeStream(in, null, options);
					in.close();
					view.setImageBitmap(thumb);
					final Uri image = msg.getImage();
					view.setOnClickListener(new OnClickListener() {
						
						public void onClick(View v) {
							Intent i = new Intent(v.getContext().getApplicationContext(), ImageActivity.class);
							// The intent is built from the application context and starts a new
							// task. A tap passes the full image URI, not the thumbnail, as the
							// "imageUri" string extra.
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.putExtra("imageUri", image.toString());
							v.getContext().startActivity(i);
						}
					});					
					
				}
				catch (IOException e)
				{
					view.setImageResource(android.R.drawable.ic_menu_camera);
					// a recycled row must not open the image of the message it showed before
					view.setOnClickListener(null);
				}
			}
		}
	}

	private void showNavigationButton(View v, final Message msg) {
		// Go-Button anzeigen, wenn es eine Stopmessage ist und Navigator verwendet werden soll
		ImageButton button = (ImageButton)v.findViewById(R.id.go_button);
		if ( null != button )
		{
			// The button appears only for stop messages while navigation is enabled. Otherwise it
			// is INVISIBLE, which keeps its space in the layout.
			if (msg.isStopMessage() && useNavigation) {
				button.setVisibility(View.VISIBLE);
				final WiatrackApplication app = (WiatrackApplication) v.getContext().getApplicationContext();
				button.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {

						final BackgroundService service = app.getBackgroundService();
						// Without a service or a recent fix, the user is asked whether to go
						// ahead. Yes sends the broadcast with only the destination coordinates.
						if (service != null && service.recentLocation != null) {

							sendGetDirectionsBroadcast(msg, service);

						} else {
							// Show AlertDialog or warn the user, because setting of "from_lat" and "from_lon" will not happen
							
							AlertDialog.Builder builder = new AlertDialog.Builder(containerActivity.getActivity());
							builder.setMessage(R.string.getting_dirs_no_from_coords)
							       .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
							        	   sendGetDirectionsBroadcast(msg, service);
							           }
							       })
							       .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
							                dialog.cancel();
							           }
							       });
							AlertDialog alert = builder.create();
							alert.show();						
						}
					}

					private void sendGetDirectionsBroadcast(final Message msg,
							final BackgroundService service) {
						Toast.makeText(getContext(), R.string.getting_dirs, Toast.LENGTH_SHORT).show();

						Intent intent = new Intent();
						// setPackage limits delivery to receivers in this app's own package.
						intent.setAction(ReceiverConstants.START_ROUTE);
						intent.setPackage(app.getPackageName());
						// Checked again because the dialog path calls this with no usable
						// location. The from_* extras are then simply left out.
						if (service != null && service.recentLocation != null) {
							intent.putExtra(ReceiverConstants.FROM_LATITUDE,service.recentLocation.getLatitude());
							intent.putExtra(ReceiverConstants.FROM_LONGITUDE,service.recentLocation.getLongitude());
						}
						intent.putExtra(ReceiverConstants.TO_LATITUDE, msg.getLatitude());
						intent.putExtra(ReceiverConstants.TO_LONGITUDE, msg.getLongitude());
						getContext().sendBroadcast(intent);
					}
				});
			}
			else
			{
				button
						.setVisibility(View.INVISIBLE);
			}
		}
	}
		
	private String formatMessageText( String text )	{
		if ( null == text )
		{
			text = "";
		}
		else
		{
			// Text longer than 2000 chars is cut to its first 2000 plus "...". A 2500-char text
			// therefore becomes 2003 chars; a null text becomes empty.
			final int MAX_LENGTH = 2000;
			if ( text.length() > MAX_LENGTH )
			{
				text = text.substring( 0, MAX_LENGTH ) + "...";
			}
		}
		
		return text;
	}

	/**
	 * date is in milliseconds. Times after today's midnight show as "HH:mm", times after 1 January
	 * show as day and short month, and older ones show the full "dd.MM.yyyy HH:mm". A time exactly
	 * at midnight falls into the next-older format.
	 */
	private String formatMessageDate(long date)	{
		Date nowDate = new Date();
		long todayMidnight = startOfDay( nowDate ).getTime();
		long newYearMidnight = startOfYear( nowDate ).getTime();
		SimpleDateFormat formatter = new SimpleDateFormat( "dd.MM.yyyy HH:mm" );
		
		if ( date > todayMidnight )
		{
			formatter.applyPattern( "HH:mm" );
		}
		else if ( date > newYearMidnight )
		{
			formatter.applyPattern( "dd.MMM." );
		}
		
		return formatter.format( date );
	}

	//Returns the given date with the time set to the first 
	//millisecond of the day.
	public static Date startOfDay(Date date) {
		   // Calendar.getInstance uses the default time zone and locale, so midnight is local
		   // midnight.
		   Calendar dCal=Calendar.getInstance();
		   dCal.setTime(date);
		   dCal.set(Calendar.HOUR_OF_DAY, 0);
		   dCal.set(Calendar.MINUTE, 0);
		   dCal.set(Calendar.SECOND, 0);
		   dCal.set(Calendar.MILLISECOND, 0);
		   return dCal.getTime();
		}
	
	//Returns the given date with the time set to the first 
	//millisecond of the year.
	public static Date startOfYear(Date date) {
		   Calendar dCal=Calendar.getInstance();
		   dCal.setTime(date);
		   // Month 0 is January in Calendar, so the result is 1 January, 00:00:00.000 of the same
		   // year.
		   dCal.set(Calendar.MONTH, 0);
		   dCal.set(Calendar.DAY_OF_MONTH, 1);
		   dCal.set(Calendar.HOUR_OF_DAY, 0);
		   dCal.set(Calendar.MINUTE, 0);
		   dCal.set(Calendar.SECOND, 0);
		   dCal.set(Calendar.MILLISECOND, 0);
		   return dCal.getTime();
		}

	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Other keys are ignored; only the navigation setting affects this adapter.
		if ("ConnectedNavigation".equals(key)) {
			// set flag for navigator usage
			useNavigation = fetchUseNavigationFlag(prefs);
		}		
	}

	private boolean fetchUseNavigationFlag(SharedPreferences prefs) {
		// A missing setting defaults to "100", which counts as enabled. Only "-1" and "0" turn
		// navigation off.
		String s = prefs.getString("ConnectedNavigation", "100");
		return !("-1".equals(s) || "0".equals(s));
	}
	
	private void deleteMessage(long id, Uri imageUri, Uri thumbnailUri )
	{
		DBHelper dbHelper = app.getDbHelper();  
		// The database row is deleted first. Each file is then removed only when its URI exists
		// and has a path.
		dbHelper.delete(id);
		
		if ( null != imageUri && null != imageUri.getPath() )
		{
			deleteFile(imageUri.getPath());
		}
		
		if ( null != thumbnailUri && null != thumbnailUri.getPath() )
		{
			deleteFile(thumbnailUri.getPath());
		}
			
		app.writeToLog( "Message with id=" + id + " has been deleted." );
		Toast.makeText(getContext(), containerActivity.getActivity().getString(R.string.message_deleted), Toast.LENGTH_LONG).show();
	}
	
	private void deleteFile( String uriString )
	{
		// The URI's path is used as a plain file path. A missing file is skipped and nothing is
		// logged; a failed delete is logged but not retried.
		File imageFile = new File(uriString); 
		if ( imageFile.exists() )
		{
			if ( imageFile.delete() ) 
			{ 
				app.writeToLog( "Image " + uriString + " deleted." );
			} 
			else 
			{ 
				app.writeToLog( "Can not delete image \"" + uriString + "\"." ); 
			} 
		}
		
	}

}
