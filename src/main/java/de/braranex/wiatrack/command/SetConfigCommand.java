package de.braranex.wiatrack.command;

import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Carries key/value pairs to apply. It needs at least one pair or parsing fails.
 */
public class SetConfigCommand extends WiatrackCommand
{
    private Vector<KeyValuePair> pairs = new Vector<KeyValuePair>();

    public static SetConfigCommand parse(String input) throws CommandParseException
    {
        SetConfigCommand retVal = new SetConfigCommand();

        retVal.setCommand(WiatrackCommand.CMD_SET_CONFIG);

        // set config parameter1 = value param2 = value
        if (input.toUpperCase(Locale.US).startsWith(WiatrackCommand.CMD_SET_CONFIG) == false)
        {
            throw new CommandParseException("Can't parse command: \"" + input + "\"");
        }

        input = input.substring(WiatrackCommand.CMD_SET_CONFIG.length());

        boolean keyValuePairFound = false;

        // A value may be quoted with single quotes and cannot contain a quote. A quoted value may
        // hold commas; an unquoted one ends at the next comma. So "a=1, b='2,3'" yields a = "1"
        // and b = "2,3".
        Pattern p = Pattern.compile("\\s*(\\w+)\\s*=\\s*'?((?<=')[^']+|[^',]+)'?\\s*,?\\s*", Pattern.MULTILINE);
        Matcher matcher = p.matcher(input);
        while (matcher.find())
        {
            keyValuePairFound = true;
            KeyValuePair pair = new KeyValuePair();
            String key = matcher.group(1);
            pair.setKey(key);

            String value = matcher.group(2);
            pair.setValue(value);
            retVal.addKeyValuePair(pair);
        }

        // Fail instead of returning a command that would change nothing.
        if (keyValuePairFound == false)
        {
            throw new CommandParseException("No or invalid key-value pairs.");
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
