/*
 * Turns text received from the server into Message objects and turns configuration text into
 * Properties; both methods are static and keep no state. parseTextMessage matches the payload
 * against a "latitude|longitude|subject|text" pattern and, when both coordinates parse, builds a
 * located stop message. Any other non-empty payload becomes a plain message whose subject and body
 * are both the whole payload. readConfigProperties encodes the text as UTF-8 and loads it as a
 * properties file. It logs failures through the application and returns null instead of throwing.
 */
package de.braranex.wiatrack.bravaro.protocol;

import de.braranex.wiatrack.model.Message;
import de.braranex.wiatrack.bravaro.WiatrackApplication;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BravaroIPSMessageParser {

    public static Message parseTextMessage(String payload) {
        // Check syntax "latitude|longitude|subject|text"; anything else becomes a plain text message
        Message msg = null;
        // Null or empty input yields null rather than a message.
        if (payload == null || payload.length() == 0) {
            return msg;
        }
        // DOTALL lets subject and text span several lines, and the trailing .* parts may
        // themselves contain further separators.
        Pattern pattern = Pattern.compile("-?\\d+\\.\\d*\\|-?\\d+\\.\\d*\\|.*\\|.*", Pattern.DOTALL | Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(payload);
        boolean isValidLocationMessage = matcher.matches();
        if (isValidLocationMessage) {
            String[] strings = payload.split("\\|");
            // Double.MIN_VALUE is the "not parsed" marker for both coordinates; a parse failure
            // leaves it in place, and longitude is only tried once latitude has parsed.
            Double latitude = Double.MIN_VALUE;
            Double longitude = Double.MIN_VALUE;
            
            String latitudeString = strings[0]; 
            try {
                latitude = Double.parseDouble(latitudeString);
            }
            catch (NumberFormatException nfe) {
                // ignore
            }
            if (latitude != Double.MIN_VALUE) {
                String longitudeString = strings[1];                    
                try {
                    longitude = Double.parseDouble(longitudeString);
                }
                catch (NumberFormatException nfe) {                                   
                    // ignore
                }
            }
            if (latitude != Double.MIN_VALUE && longitude != Double.MIN_VALUE) {
                
                String subj = null;
                String text = null;
                // split drops trailing empty strings, so "52.5|13.4|Hi|" gives three parts: "Hi"
                // becomes the text and the subject is empty. "52.5|13.4|Hi|Come" gives four parts,
                // subject "Hi" and body "Hi\nCome". Five or more parts leave both empty.
                if (strings.length == 3) {
                    text = strings[2];                    
                }
                else if (strings.length == 4) {
                    subj = strings[2];
                    text = strings[3];                    
                }
                if (subj == null) {
                    subj = "";
                }
                if (text == null) {
                    text = "";
                }
                // The body repeats the subject on its first line, followed by the text.
                msg = new Message(subj, subj + "\n" + text, System.currentTimeMillis(), false, false, true, Message.SENDING_STATUS_NOT_SET);
                msg.setLatitude(latitude);
                msg.setLongitude(longitude);
                msg.setStopMessage(true);
                return msg;
            }

        }
        msg = new Message(payload, payload, System.currentTimeMillis(), false, false, true, Message.SENDING_STATUS_NOT_SET);
        return msg;            
    }


    public static Properties readConfigProperties(String text, WiatrackApplication app) {
        InputStream is = null;            
        try {
            is = new ByteArrayInputStream(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException uee) {
            app.writeToLog("UnsupportedEncodingException:" + uee.getMessage());
            return null;
        }

        Properties prop = new Properties();
        try {
            // read back as UTF-8, the encoding the text was turned into above
            prop.load(new InputStreamReader(is, "UTF-8"));
        } catch (IOException ioe) {
            // On a load failure the whole input text is logged and null is returned to the caller.
            app.writeToLog("Can't load properties:" + text);
            app.writeToLog("IOException:" + ioe.getMessage());
            prop = null;
        }         
        return prop;
    }


}
