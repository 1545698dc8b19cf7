/*
 * Renders message rows for a list and handles the actions on a row: opening the full image, asking
 * for directions to a stop, and deleting a message. getView recycles row views through a
 * ViewHolder and then fills them with four show* steps. Each step sets visibility both ways,
 * because a recycled row may still hold the state of another message. The navigation flag is read
 * from the default preferences when the adapter is built and kept current by the preference-change
 * callback. Message text is first masked or converted by formatMessageText, and dates are
 * shortened relative to the current day and year.
 */
package de.braranex.wiatrack.pro.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.braranex.wiatrack.model.Message;
import de.braranex.wiatrack.pro.WiatrackApplication;
import de.braranex.wiatrack.pro.lib.R;
import de.braranex.wiatrack.pro.ui.fragment.MessageListFragment;
import de.braranex.wiatrack.pro.util.WSCMessage;
import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.bravaro.activity.ImageActivity;
import de.braranex.wiatrack.bravaro.db.DBHelper;
import de.braranex.wiatrack.bravaro.receiver.ReceiverConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Displays a list of {@link Message} objects.
 * 
 */
public class MessageAdapter extends ArrayAdapter<Message> implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Marker for "no row selected", and the starting value of mSelectedPos.
	 */
	public static final int SELECTEDPOS_NOTSET = -1;

	protected LayoutInflater mInflater = null;
	
	private int mSelectedPos = MessageAdapter.SELECTEDPOS_NOTSET;
	
	/**
	 * Read once in the constructor and refreshed by onSharedPreferenceChanged; while it is false
	 * the navigation button is hidden on every row.
	 */
	boolean mUseNavigation = false;
	
	/**
	 * Always false here, so showText clears the auto-link mask before formatting the text.
	 */
	boolean mAutolinkMessageText = false;

	private SharedPreferences mSettings;

	private WiatrackApplication mApp;

	private MessageListFragment mMsgListFragment;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The activity context
	 * @param resourceId
	 *            The ID of a list element
	 */
	public MessageAdapter(Activity context, int resourceId) {
		// The adapter starts empty; messages must be added through the ArrayAdapter methods before
		// getItem can return them.
		super(context, resourceId);
		mInflater = LayoutInflater.from(context);

		mSettings = PreferenceManager.getDefaultSharedPreferences(context);
        // Registering here means that later changes to the navigation setting reach mUseNavigation
        // without rebuilding the adapter.
        mSettings.registerOnSharedPreferenceChangeListener(this);
        mUseNavigation = fetchUseNavigationFlag(mSettings);
        
        mAutolinkMessageText = false;
        
        mApp = (WiatrackApplication) context.getApplicationContext();
	}
	
	/**
	 * Use this form when a deleted message should trigger a refresh of the fragment's list; with
	 * the Activity constructor mMsgListFragment stays null.
	 */
	public MessageAdapter(MessageListFragment msgListFragment, int resourceId) {
		this(msgListFragment.getActivity(), resourceId);
		mMsgListFragment = msgListFragment;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Message msg = getItem(position);
		ViewHolder holder;
		
		// Only a new row pays for inflating the layout and looking up its child views; a recycled
		// row gets the cached lookups back from its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listelement_message, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.message_text);
			holder.date = (TextView) convertView.findViewById(R.id.message_date);
			holder.image = (ImageView) convertView.findViewById(R.id.message_image);
			holder.navigationButton = (ImageButton) convertView.findViewById(R.id.go_button);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// A null item leaves the row as it was, so a recycled row would still show the previous
		// message's content.
		if (msg != null) {
			showNavigationButton(holder, msg);
			showImage(holder, msg);
			showText(holder, msg);
			showDate(holder, msg);
		}
		
		return convertView;
	}
	
	private void showCloseButton(View rowView, final Message message) {
		ImageButton closeButton = (ImageButton) rowView.findViewById(R.id.close_button);
		final long messageId = message.getId();
		final Uri imageUri = message.getImage();
		final Uri thumbnailUri = message.getThumbnail();
		
		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View clickedView) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		            builder.setMessage(R.string.delete_message)
		                   .setCancelable(false)
		                   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		                       public void onClick(DialogInterface dialog, int id) {
		                    	   deleteMessage(messageId, imageUri, thumbnailUri);
		                    	   if (mMsgListFragment != null) {
		                    		   mMsgListFragment.refreshMessages();
		                    	   }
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

	/**
	 * Show text on the given view
	 * @param holder Container object for view elements
	 * @param message The message to display
	 */
	protected void showText(ViewHolder holder, Message message) {
		TextView txt = holder.text;
		if (txt != null) {
			// Only pure-text messages show text; image messages hide the text view, and showImage
			// shows the image view in its place.
			if (message.isPureText()) {
				txt.setVisibility(View.VISIBLE);
				if (mAutolinkMessageText) {
					txt.setAutoLinkMask(Linkify.ALL);
				} else {
					txt.setAutoLinkMask(0);
				}
				// formatMessageText may change the auto-link mask and movement method again, so
				// the mask set just above only holds for masked remote commands.
				txt.setText(formatMessageText(txt, message.getMessageText()));
			} else {
				txt.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Show date on the given view 
	 * @param holder Container object for view elements
	 * @param message The message to display
	 */
	protected void showDate(ViewHolder holder, Message message) {
    	TextView dateView = holder.date;
		if (dateView != null) {
	    	String msgDate = formatMessageDate(message.getDate());
	    	dateView.setText(msgDate);
			Drawable d;
	    	// The arrow marks direction: a red down arrow for incoming messages and an up arrow
	    	// for outgoing ones, drawn to the right of the date.
	    	if (message.isIncoming()) {
		    	d = getContext().getResources().getDrawable(R.drawable.arrow_down_red);
	    	} else {
	    		d = getContext().getResources().getDrawable(R.drawable.arrow_up);
	    	}
	    	dateView.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
		}
	}

	/**
	 * Show image (or thumbnail) on the given view
	 * @param holder Container object for view elements
	 * @param msg The message to display
	 */
	protected void showImage(ViewHolder holder, Message msg) {
    	ImageView imageView = holder.image;
    	if (imageView != null) {
	    	if (msg.isPureText()) {
	    		imageView.setVisibility(View.GONE);
	    	} else {
		    	try {
					imageView.setVisibility(View.VISIBLE);
			        ContentResolver cr = imageView.getContext().getContentResolver();
			        // The row shows the thumbnail, while a tap opens the full image from
			        // msg.getImage(); the two URIs are separate.
			        InputStream inputStream = cr.openInputStream(msg.getThumbnail());
			        BitmapFactory.Options bmpFactoryOpt = new BitmapFactory.Options();
			        // A sample size of 1 decodes at full resolution with no downscaling.
			        bmpFactoryOpt.inSampleSize = 1;
			    	// If the stream cannot be decoded, decodeStream returns null and the image
			    	// view is cleared.
			    	Bitmap image = BitmapFactory.decodeStream(inputStream, null, bmpFactoryOpt);
			        inputStream.close();
			        imageView.setImageBitmap(image);
			        final Uri imageUri = msg.getImage();
			        imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent imageActIntent = new Intent(view.getContext().getApplicationContext(), ImageActivity.class);
							// NEW_TASK is needed because the intent is started from a context that
							// may not be an Activity.
							imageActIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							imageActIntent.putExtra("imageUri", imageUri.toString());
							view.getContext().startActivity(imageActIntent);
						}
					});
		    	} catch (IOException e) {
		    		// If the thumbnail cannot be opened, a camera icon is shown instead, and a
		    		// recycled row loses the click listener of the message it showed before.
		    		imageView.setImageResource(android.R.drawable.ic_menu_camera);
		    		imageView.setOnClickListener(null);
		    	}
	    	}
    	}
	}

	/**
	 * Show button to navigate to location described by the given message.
	 * The button is hidden if one of the following conditions are met: 
	 * <ul>
	 * <li>Connected navigation has been disabled in the settings.</li>
	 * <li>The message is not a stop message.</li> 
	 * </ul>
	 * @param holder Container object for view elements
	 * @param msg The message to display
	 */
	protected void showNavigationButton(ViewHolder holder, final Message msg) {
		ImageButton button = holder.navigationButton;
		if (button != null) {
			if (!msg.isStopMessage() || !mUseNavigation) {
				button.setVisibility(View.GONE);
			} else {
				button.setVisibility(View.VISIBLE);
				// The application object is captured when the row is bound, but the background
				// service is looked up again on each tap.
				final WiatrackApplication app = (WiatrackApplication) getContext().getApplicationContext();
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						final BackgroundService service = app.getBackgroundService();
						// The current position is used as the route start. Without one, the user
						// is asked whether to request directions anyway.
						if (service != null && service.recentLocation != null) {
							sendGetDirectionsBroadcast(msg, service);
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				            builder.setMessage(R.string.getting_dirs_no_from_coords)
				                   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				                       public void onClick(DialogInterface dialog, int id) {
				                    	   // service may be null here; the broadcast then carries
				                    	   // only the destination coordinates.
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

					private void sendGetDirectionsBroadcast(final Message msg, BackgroundService service) {
						Toast.makeText(getContext(), R.string.getting_dirs, Toast.LENGTH_SHORT).show();
						Intent startRouteIntent = new Intent();
						startRouteIntent.setAction(ReceiverConstants.START_ROUTE);
						// Limiting the broadcast to this app's package means only receivers inside
						// the app get the route request.
						startRouteIntent.setPackage(app.getPackageName());
						if (service != null && service.recentLocation != null) {
							startRouteIntent.putExtra(ReceiverConstants.FROM_LATITUDE, service.recentLocation.getLatitude());
							startRouteIntent.putExtra(ReceiverConstants.FROM_LONGITUDE, service.recentLocation.getLongitude());
						}
						startRouteIntent.putExtra(ReceiverConstants.TO_LATITUDE, msg.getLatitude());
						startRouteIntent.putExtra(ReceiverConstants.TO_LONGITUDE, msg.getLongitude());
						getContext().sendBroadcast(startRouteIntent);
					}
				});
			}
		}
	}

	/**
	 * Converts a message text to a Spanned object suitable for display 
	 * in a text view.
	 * The following changes will be done:
	 * <ul>
	 * <li>If the given String is null, an empty SpannableString is 
	 * returned.
	 * <li>Alarm messages that can be parsed are rendered as HTML with clickable links.
	 * <li>In remote commands, password values are masked.
	 * <li>Otherwise, links in the text are marked up automatically.
	 * </ul>
	 * @param textView The view that will show the text
	 * @param text The message text
	 * @return The formatted text
	 */
	protected Spanned formatMessageText(TextView textView, String text) {
		Spannable result;
		if (text == null) {
			result = (Spannable) new SpannableString("");
			return result;
		} else if (text.startsWith("Alarm\n")) {
			WSCMessage wscMessage = WSCMessage.parseWSCMessage(text);
			if (wscMessage != null) {
				// HTML links only respond to taps when the view has LinkMovementMethod.
				textView.setMovementMethod(LinkMovementMethod.getInstance());
				return Html.fromHtml(wscMessage.toString(getContext()));
			}
		} else if (text.startsWith(mApp.getRemoteCommandPrefix())) {
			// Masks the value after each Password key while keeping the key, spacing and quotes.
			// For example, "Password = 'abc', Port=1" becomes "Password = '***', Port=1". The
			// value stops at a comma, equals sign or quote.
			String clearedText = text.replaceAll("(Password\\s*=\\s*'?)[^,=']*('?\\s*)", "$1***$2");
			return (Spannable) new SpannableString(clearedText);
		}
		
		// This turns auto-linking on for the view even though showText just cleared it, and the
		// mask stays on the recycled row.
		textView.setAutoLinkMask(Linkify.ALL);
		result = (Spannable) new SpannableString(text);
		return result;
	}
	
	/**
	 * Converts a date to a readable string representation. 
	 * The rules are as following:
	 * <ul>
	 * <li>If the message was sent today: Only show time of day: "HH:mm"</li>
	 * <li>If the message was sent this year: Show day and month ("dd.MMM.")</li>
	 * <li>If the message was sent at another year: Show full date and time ("dd.MM.yyyy HH:mm")</li>
	 * </ul>
	 * @param dateObj The date to be formatted as a long value
	 * @return The date formated as String 
	 */
	protected String formatMessageDate(long dateObj) {
	    // The thresholds come from the device clock and default time zone each time, so rows bound
	    // after midnight pick up the new day.
	    Date now=new Date();
	    long midnight = startOfDay(now).getTime();
	    long startOfYear = startOfYear(now).getTime();
	    SimpleDateFormat dateFormat =  new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
	    // The comparisons are strict. A message exactly at midnight today shows as day and month,
	    // and one exactly at the start of the year shows the full date and time. Future timestamps
	    // fall into the time-only case.
	    if (dateObj > midnight) {
	        dateFormat.applyPattern("HH:mm");
	    } else if (dateObj > startOfYear) {
	        dateFormat.applyPattern("dd.MMM.");
	    }
		return dateFormat.format(dateObj);
	}

	/**
	 * Returns the same calendar day at 00:00:00.000 in the default time zone; for example,
	 * 17:42:10 becomes 00:00:00 of that day.
	 */
	public static Date startOfDay(Date date) {
	    Calendar dCal = Calendar.getInstance();
	    dCal.setTime(date);
	    dCal.set(Calendar.HOUR_OF_DAY, 0);
	    dCal.set(Calendar.MINUTE, 0);
	    dCal.set(Calendar.SECOND, 0);
	    dCal.set(Calendar.MILLISECOND, 0);
	    return dCal.getTime();
	}

	/**
	 * Returns 00:00:00.000 on 1 January of the year of the given date, in the default time zone.
	 */
	public static Date startOfYear(Date date) {
	    Calendar dCal = Calendar.getInstance();
	    dCal.setTime(date);
	    dCal.set(Calendar.MONTH, 0);
	    dCal.set(Calendar.DAY_OF_MONTH, 1);
	    dCal.set(Calendar.HOUR_OF_DAY, 0);
	    dCal.set(Calendar.MINUTE, 0);
	    dCal.set(Calendar.SECOND, 0);
	    dCal.set(Calendar.MILLISECOND, 0);
	    return dCal.getTime();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the ConnectedNavigation key is re-read. Rows already on screen update only when
        // they are next bound.
        if ("ConnectedNavigation".equals(key)) {
        	mUseNavigation = fetchUseNavigationFlag(prefs);
        }
	}

	private boolean fetchUseNavigationFlag(SharedPreferences prefs) {
		// A missing key defaults to "100", so navigation counts as on. Only the stored values "-1"
		// and "0" turn it off.
		String navigationSelection = prefs.getString("ConnectedNavigation", "100");
        return !"-1".equals(navigationSelection) && !"0".equals(navigationSelection);
	}

	/**
	 * Removes the database row first and then any image and thumbnail files found at their URI
	 * paths. A file that is missing or cannot be deleted is only logged and does not stop the
	 * rest.
	 */
	private void deleteMessage(long messageId, Uri imageUri, Uri thumbnailUri) {
		DBHelper dbHelper = mApp.getDbHelper();
		dbHelper.delete(messageId);
		if (imageUri != null && imageUri.getPath() != null) {
			deleteFile(imageUri.getPath());
		}
		if (thumbnailUri != null && thumbnailUri.getPath() != null) {
			deleteFile(thumbnailUri.getPath());
		}
		
		mApp.writeToLog("Message with id=" + messageId + " has been deleted.");
		Toast.makeText(getContext(), getContext().getString(R.string.message_deleted), Toast.LENGTH_LONG).show();
	}

	private void deleteFile(String uri) {
		File f = new File(uri);
		// If the file does not exist, nothing is logged or deleted.
		if (f.exists()) {
			boolean deleted = f.delete();
			if (deleted) {
				mApp.writeToLog("Image " + uri + " deleted.");
			} else {
				mApp.writeToLog("Can not delete image \"" + uri + "\".");
			}
		}
	}

	/**
	 * Redraws all rows so the new selection is applied.
	 */
	public void setSelectedPosition(int selectedPos) {
		mSelectedPos = selectedPos;
		notifyDataSetChanged();
	}

	public int getSelectedPosition() {
		return mSelectedPos;
	}
	
	/**
	 * Caches the four child views of a row so they are looked up once per inflated row. Any of
	 * them may be null if the layout lacks it, which the show* methods check.
	 */
	public static class ViewHolder {
		public TextView text;
		public TextView date;
		public ImageView image;
		public ImageButton navigationButton;
	}
}
