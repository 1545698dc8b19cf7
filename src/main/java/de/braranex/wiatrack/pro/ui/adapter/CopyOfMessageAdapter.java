/*
 * Binds Message items to rows of a list layout, showing either a text body or a tappable
 * thumbnail, a date with an incoming or outgoing arrow, and, for stop messages, a button that
 * broadcasts a route request. getView fills each row by calling showNavigationButton, showImage
 * and showText in turn. At construction the adapter registers itself as a shared preference
 * listener and keeps useNavigation in step with the "ConnectedNavigation" preference, which the
 * navigation button checks on every bind. The delete path removes a message's database row and its
 * image and thumbnail files, then asks the owning fragment to reload. A selected position is
 * stored for callers, and changing it redraws the list.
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.braranex.wiatrack.model.Message;
import de.braranex.wiatrack.bravaro.receiver.ReceiverConstants;
import de.braranex.wiatrack.pro.lib.R;
import de.braranex.wiatrack.pro.ui.fragment.MessageListFragment;
import de.braranex.wiatrack.pro.util.WSCMessage;
import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.bravaro.WiatrackApplication;
import de.braranex.wiatrack.bravaro.activity.ImageActivity;
import de.braranex.wiatrack.bravaro.db.DBHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CopyOfMessageAdapter extends ArrayAdapter<Message> implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Stays null when the Activity-only constructor is used, so the delete path checks it before
     * asking for a refresh.
     */
    private MessageListFragment msgListFragment;

    private LayoutInflater vi = null;

    private SharedPreferences settings;

    private WiatrackApplication app;

    /**
     * Starts as SELECTEDPOS_NOTSET (-1) and changes only through setSelectedPosition.
     */
    private int mSelectedPos = SELECTEDPOS_NOTSET;
    public final static int SELECTEDPOS_NOTSET = -1;

    /**
     * Cached result of fetchUseNavigationFlag. The constructor sets it and
     * onSharedPreferenceChanged refreshes it, and showNavigationButton reads it on each bind.
     */
    boolean useNavigation = false;

    /**
     * Constructor
     *
     * @param msgListFragment the fragment showing the message list
     */
    public CopyOfMessageAdapter(MessageListFragment msgListFragment, int textViewResourceId) {
        // Delegates first, so the inflater, preferences and application are set up before the
        // fragment is stored.
        this(msgListFragment.getActivity(), textViewResourceId);
        this.msgListFragment = msgListFragment;
    }

    public CopyOfMessageAdapter(Activity context, int textViewResourceId) {
        super(context, textViewResourceId);

        vi = LayoutInflater.from(context);
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        // After this registration a preference change updates useNavigation, but only rows bound
        // after the change see the new value.
        settings.registerOnSharedPreferenceChangeListener(this);
        useNavigation = fetchUseNavigationFlag(settings);
        // The cast requires the application object to be a WiatrackApplication, otherwise a
        // ClassCastException is thrown here.
        app = (WiatrackApplication)context.getApplicationContext();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Message msg = getItem(position);

        View v = convertView;

        // Rows are recycled, so each helper below sets visibility in both branches to overwrite
        // what a previous message left in the row.
        if (v == null) {
            v = vi.inflate(de.braranex.wiatrack.pro.lib.R.layout.listelement_message, null);
        }

        // A null item returns the row as it is, which for a recycled view still shows the earlier
        // message's content.
        if (msg == null) {
            return v;
        }

        showNavigationButton(v, msg);

        showImage(v, msg);

        showText(v, msg);

        return v;
    }

    /**
     * The id and both URIs are copied into finals before the listener is built, so a click acts on
     * the message bound at this time. The confirmation dialog cannot be dismissed with the back
     * button.
     */
    private void showCloseButton(View v, Message message) {
        ImageButton bt = (ImageButton) v.findViewById(R.id.close_button);
        final long messageId = message.getId();
        final Uri imageUri = message.getImage();
        final Uri thumbnailUri = message.getThumbnail();

        if (bt != null) {
            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder
                        .setMessage(R.string.delete_message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteMessage(messageId, imageUri, thumbnailUri);
                                        if(msgListFragment != null) {
                                            msgListFragment.refreshMessages();
                                        }
                                    }
                                }).setNegativeButton(android.R.string.no,
                new DialogInterface.OnClickListener() {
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

    private void showText(View v, Message message) {
        TextView bt = (TextView) v.findViewById(R.id.message_text);
        if (bt != null) {
            // Pure text goes into the text view with clickable links. Otherwise the text view is
            // hidden because showImage shows the thumbnail instead.
            if(message.isPureText()) {
                bt.setVisibility(View.VISIBLE);
                bt.setText(formatMessageText(message.getMessageText()));
                bt.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                bt.setVisibility(View.GONE);
            }
        }

        bt = (TextView) v.findViewById(R.id.message_date);
        // Without a date view the method returns early and the direction arrow is not drawn
        // either.
        if (bt == null) {
            return;
        }

        String s = formatMessageDate(message.getDate());
        bt.setText(s);

        Drawable inOutImage;
        if (message.isIncoming()) {
            inOutImage = v.getResources().getDrawable(R.drawable.arrow_down_red);
        } else {
            inOutImage = v.getResources().getDrawable(R.drawable.arrow_up);
        }
        // The arrow is drawn to the left of the date text, red and down for incoming, up for
        // outgoing.
        bt.setCompoundDrawablesWithIntrinsicBounds(inOutImage, null, null, null);
    }

    /**
     * Sets the same direction arrow on a separate image view when the layout has one.
     */
    private void showIncomingOutgoingImage(View v, Message message) {
        ImageView inOut = (ImageView) v.findViewById(R.id.ImageViewIncoming);
        if (inOut != null) {
            if (message.isIncoming()) {
                inOut.setImageResource(R.drawable.arrow_down_red);
            } else {
                inOut.setImageResource(R.drawable.arrow_up);
            }
        }
    }

    private void showImage(View v, Message msg) {
        ImageView view = (ImageView) v.findViewById(R.id.message_image);
        if (view != null) {
            if(msg.isPureText()) {
                view.setVisibility(View.GONE);
            } else {
                try{
                    view.setVisibility(View.VISIBLE);

                    ContentResolver resolver = view.getContext().getContentResolver();
                    // The thumbnail is read through the content resolver. A missing file raises
                    // FileNotFoundException and the camera icon is shown instead. An inSampleSize
                    // of 1 decodes at full resolution.
                    InputStream inputStream = resolver.openInputStream(msg.getThumbnail());
                    BitmapFactory.Options options=new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    Bitmap thumb = BitmapFactory.decodeStream(inputStream , null, options);
                    inputStream.close();

                    view.setImageBitmap(thumb);

                    // Captured for the click handler, which opens ImageActivity with the URI
                    // string under "imageUri". NEW_TASK lets the start succeed even when the
                    // view's context is not an Activity.
                    final Uri image = msg.getImage();

                    view.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(v.getContext().getApplicationContext(), ImageActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("imageUri", image.toString());
                            v.getContext().startActivity(intent);
                        }
                    });
                }catch (IOException e){
                    view.setImageResource(android.R.drawable.ic_menu_camera);
                    // a recycled row must not open the image of the message it showed before
                    view.setOnClickListener(null);
                }
            }
        }
    }

    private void showNavigationButton(View v, Message msg) {
        ImageButton button = (ImageButton) v.findViewById(R.id.go_button);
        if (button != null) {
            // Shown only for stop messages while navigation is enabled. INVISIBLE rather than GONE
            // keeps the button's space in the row.
            if (msg.isStopMessage() && useNavigation) {
                button.setVisibility(View.VISIBLE);
                WiatrackApplication app = (WiatrackApplication) v.getContext().getApplicationContext();
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        // The service is looked up at click time rather than at bind time, so the
                        // most recent location is used.
                        final BackgroundService service = app.getBackgroundService();
                        // With no service or no recent location, the user is asked first, and
                        // "yes" sends the broadcast without start coordinates.
                        if (service == null || service.recentLocation == null) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder
                                .setMessage(R.string.getting_dirs_no_from_coords)
                                .setPositiveButton(android.R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                sendGetDirectionsBroadcast(msg, service);
                                            }
                                        }
                                )
                                .setNegativeButton(android.R.string.no,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            sendGetDirectionsBroadcast(msg, service);
                        }
                    }

                    private void sendGetDirectionsBroadcast(Message msg, BackgroundService service) {
                        Toast.makeText(getContext(), R.string.getting_dirs, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        // setPackage limits delivery to this app's receivers. to_lat and to_lon
                        // are always set, while from_lat and from_lon are set only when a location
                        // is known.
                        intent.setAction(ReceiverConstants.START_ROUTE);
                        intent.setPackage(app.getPackageName());
                        if (service != null && service.recentLocation != null) {
                            intent.putExtra(ReceiverConstants.FROM_LATITUDE, service.recentLocation.getLatitude());
                            intent.putExtra(ReceiverConstants.FROM_LONGITUDE,service.recentLocation.getLongitude());
                        }
                        intent.putExtra(ReceiverConstants.TO_LATITUDE, msg.getLatitude());
                        intent.putExtra(ReceiverConstants.TO_LONGITUDE, msg.getLongitude());
                        getContext().sendBroadcast(intent);
                    }
                });
            } else {
                button.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * A null text becomes an empty span. Text beginning "Alarm\n" is rendered as HTML through
     * WSCMessage, and other text is capped at 2000 characters.
     */
    private Spanned formatMessageText(String text) {
        Spanned spanned;
        if(text == null) {
            spanned = new SpannableString("");
        } else {
            if (text.startsWith("Alarm\n")) {
                    WSCMessage msg = WSCMessage.parseWSCMessage(text);
                    // If parsing returns null, control falls through to the plain wrap below, and
                    // the length cap is not applied.
                    if (msg != null) {
                        return Html.fromHtml(msg.toString(getContext()));
                    }
            } else {
                final int maxLength = 2000;
                if (text.length() > maxLength) {
                    // For example, a 2500-character text becomes its first 2000 characters
                    // followed by "...".
                    return new SpannableString( text.substring(0, maxLength) + "...");
                }
            }

            spanned = new SpannableString(text);
        }
        return spanned;
    }

    /**
     * Picks the pattern by age in the default time zone. Today's 09:15 gives "09:15", an earlier
     * date this year gives something like "03.Mar.", and anything before January 1 keeps
     * "dd.MM.yyyy HH:mm". A time exactly at midnight falls into the older pattern because the
     * comparisons are strict.
     */
    private String formatMessageDate(long date) {
        Date nowDate = new Date();

        long todayMidnight = CopyOfMessageAdapter.startOfDay(nowDate).getTime();
        long newYearMidnight = CopyOfMessageAdapter.startOfYear(nowDate).getTime();

        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        if (date > todayMidnight ) {
            formatter.applyPattern("HH:mm");
        } else if (date > newYearMidnight) {
            formatter.applyPattern("dd.MMM.");
        }
        return formatter.format(date);
    }

    /**
     * Truncates to 00:00:00.000 of the same day in the default calendar and time zone.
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
     * Sets month 0 and day 1 as well, giving midnight on January 1 of the date's year.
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

    /**
     * Called when shared preferences is changed.
     *
     * @param prefs The SharedPreferences that received the change.
     * @param key The key of the preference that was changed, added, or removed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Other keys are ignored, and a null key does not match.
        if ("ConnectedNavigation".equals(key)) {
            useNavigation = fetchUseNavigationFlag(prefs);
        }
    }

    private boolean fetchUseNavigationFlag(SharedPreferences prefs) {
        // An absent preference returns "100", which is neither "-1" nor "0", so navigation is on
        // by default. Only "-1" or "0" turns it off.
        final String s = prefs.getString("ConnectedNavigation", "100");
        boolean b = !"-1".equals(s)
                && !"0".equals(s);
        return b;
    }

    /**
     * The database row is deleted first, then each file by its URI path. A null URI or null path
     * skips that file. A log entry and a long toast follow.
     */
    private void deleteMessage(long id, Uri imageUri, Uri thumbnailUri) {
        DBHelper dbHelper = app.getDbHelper();
        dbHelper.delete(id);
        if(imageUri != null && imageUri.getPath() != null) {
            deleteFile(imageUri.getPath());
        }
        if(thumbnailUri != null && thumbnailUri.getPath() != null) {
            deleteFile(thumbnailUri.getPath());
        }
        app.writeToLog("Message with id="+id+" has been deleted.");
        Toast.makeText(getContext(), getContext().getString(R.string.message_deleted), Toast.LENGTH_LONG).show();
    }

    /**
     * A file that does not exist is skipped silently. Otherwise the outcome of the delete is
     * written to the app log.
     */
    private void deleteFile(String uriString) {
        final File imageFile = new File(uriString);
        if(imageFile.exists()) {
            boolean deleted = imageFile.delete();
            if(deleted) {
                app.writeToLog("Image "+uriString+" deleted.");
            } else {
                app.writeToLog("Can not delete image \""+uriString+"\".");
            }
        }
    }


    public void setSelectedPosition(int selected_pos) {
        // notifyDataSetChanged makes the list rebind its visible rows.
        mSelectedPos = selected_pos;
        notifyDataSetChanged();
    }

    /**
     * Get the selected index
     */
    public int getSelectedPosition() {
        return mSelectedPos;
    }

}
