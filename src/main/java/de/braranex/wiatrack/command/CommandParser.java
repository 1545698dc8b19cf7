package de.braranex.wiatrack.command;

import java.util.Locale;

/**
 * Turns incoming text into a command object. It returns null for null input, for text without the
 * prefix, and for unknown commands.
 */
public class CommandParser
{

    private String cmdPrefix;

    public CommandParser(String cmdPrefix)
    {
        this.cmdPrefix = cmdPrefix;
    }

    /**
     * Matching ignores case, and surrounding whitespace is trimmed. For example, with prefix
     * "WIATRACK", " wiatrack stop service " yields STOP SERVICE. The prefix must be given in upper
     * case or it never matches.
     */
    public WiatrackCommand parse(String input, String sender) throws CommandParseException
    {
        WiatrackCommand retVal = null;

        if (input != null)
        {
            input = input.trim();

            String upperCaseInput = input.toUpperCase(Locale.US);

            if (upperCaseInput.startsWith(this.cmdPrefix))
            {
                // The prefix is cut from the original string, not the upper-cased copy, so key and
                // value case survive for the config parsers.
                input = input.substring(this.cmdPrefix.length());
                input = input.trim();

                upperCaseInput = input.toUpperCase(Locale.US);

                if (WiatrackCommand.CMD_START_SERVICE.equals(upperCaseInput))
                {
                    retVal = new WiatrackCommand();
                    retVal.setCommand(WiatrackCommand.CMD_START_SERVICE);
                }
                else if (WiatrackCommand.CMD_STOP_SERVICE.equals(upperCaseInput))
                {
                    retVal = new WiatrackCommand();
                    retVal.setCommand(WiatrackCommand.CMD_STOP_SERVICE);
                }
                else if (upperCaseInput.startsWith(WiatrackCommand.CMD_GET_CONFIG))
                {
                    retVal = GetConfigCommand.parse(input);
                }
                else if (upperCaseInput.startsWith(WiatrackCommand.CMD_SET_CONFIG))
                {
                    retVal = SetConfigCommand.parse(input);
                }
                else if (upperCaseInput.startsWith(WiatrackCommand.CMD_GET_LOCATION))
                {
                    retVal = new WiatrackCommand();
                    // "GET LOCATION"
                    String[] tokens = input.split("\\s+");

                    retVal.setCommand(WiatrackCommand.CMD_GET_LOCATION);
                    retVal.setSender(sender);

                    // Only the exact form "GET LOCATION TO <number>" sets a reply target. Any
                    // other token count leaves it unset, so the reply goes to the sender.
                    if (tokens.length == 4)
                    {
                        // GET LOCATION TO <number>
                        if (tokens[2].equalsIgnoreCase(WiatrackCommand.CMD_TO))
                        {
                            retVal.setReplyTo(tokens[3]);
                        }
                    }
                    
                    if (retVal.getReplyTo() == null)
                    {
                        retVal.setReplyTo(sender);
                    }
                }
            }
        }

        if (retVal != null)
        {
            // An SMS command names its sender and is answered by SMS; a command from the server
            // has no sender and is answered through the server.
            retVal.setCommunicationChannel(sender == null ? WiatrackCommand.CHANNEL_INTERNET : WiatrackCommand.CHANNEL_SMS);
            if (retVal.getReplyTo() == null)
            {
                retVal.setReplyTo(sender);
            }
        }

        return retVal;
    }
}
