package de.braranex.wiatrack.command;

import de.braranex.wiatrack.preferences.WiatrackPreference;

import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Request for configuration values: each pair carries a key and a null value. The channel is set
 * to internet here; CommandParser then picks it by the sender.
 */
public class GetConfigCommand extends WiatrackCommand
{
    private Vector<KeyValuePair> pairs = new Vector<KeyValuePair>();

    public static GetConfigCommand parse(String input) throws CommandParseException
    {
        GetConfigCommand retVal = new GetConfigCommand();

        retVal.setCommunicationChannel(WiatrackCommand.CHANNEL_INTERNET);
        retVal.setCommand(WiatrackCommand.CMD_GET_CONFIG);

        // Callers pass the text with the prefix already removed, so this check also guards direct
        // calls that skip CommandParser.
        if (input.toUpperCase(Locale.US).startsWith(WiatrackCommand.CMD_GET_CONFIG) == false)
        {
            throw new CommandParseException("Can't parse command: \"" + input + "\"");
        }

        input = input.substring(WiatrackCommand.CMD_GET_CONFIG.length());
        // The pattern "\\w" matches only a single word character, so whitespace-only input such as
        // " " takes the else branch. That branch then finds no keys and returns an empty list.
        if (input.isEmpty() || input.matches("\\w"))
        {
            // no keys given - ask for all possible keys
            String[] keys = WiatrackPreference.getAllPreferenceKeys();

            for (int i = 0; i < keys.length; i++)
            {
                KeyValuePair pair = new KeyValuePair();
                pair.setKey(keys[i]);

                pair.setValue(null);
                retVal.addKeyValuePair(pair);
            }
        }
        else
        {
            // Keys are word runs separated by whitespace and/or commas. For example, " a, b c"
            // yields keys a, b, c. Non-word characters outside this form are skipped silently.
            Pattern p = Pattern.compile("\\s*(\\w+)\\s*,?\\s*", Pattern.MULTILINE);
            Matcher matcher = p.matcher(input);
            while (matcher.find())
            {
                KeyValuePair pair = new KeyValuePair();
                String key = matcher.group(1);

                pair.setKey(key);

                pair.setValue(null);
                retVal.addKeyValuePair(pair);
            }
        }
        return retVal;
    }

    public void addKeyValuePair(KeyValuePair pair)
    {
        this.pairs.add(pair);
    }

    public Vector<KeyValuePair> getKeyValuePairs()
    {
        return this.pairs;
    }

    @Override
    public String toString()
    {
        String retVal = "command=" + getCommand() + ";sender=" + getSender();

        for (KeyValuePair pair : this.pairs)
        {
            retVal += "; key=\"" + pair.getKey() + "\"/value=\"" + pair.getValue() + "\"";
        }
        return retVal;
    }
}
