package de.braranex.wiatrack.command;

/**
 * Base command, also used directly for START, STOP and GET LOCATION. The channel defaults to SMS.
 */
public class WiatrackCommand
{
    // Start the service
    public static final String CMD_START_SERVICE = "START SERVICE";
    // Stop the service
    public static final String CMD_STOP_SERVICE = "STOP SERVICE";
    // Gets the configuration
    public static final String CMD_GET_CONFIG = "GET CONFIG";
    // Sets the configuration
    public static final String CMD_SET_CONFIG = "SET CONFIG";
    // Requests the current location
    public static final String CMD_GET_LOCATION = "GET LOCATION";
    // Keyword introducing the recipient of the reply
    public static final String CMD_TO = "TO";

    // Prefix for all WiaTrack commands
    public static final String WIATRACKCMD = "WIATRACK";

    public static final int CHANNEL_SMS = 0;
    public static final int CHANNEL_INTERNET = 1;

    // executed command
    private String command;
    // the sender of the command
    private String sender;
    // who should get the response?
    private String replyTo;
    // can be SMS or internet
    private int communicationChannel = WiatrackCommand.CHANNEL_SMS;

    public String getCommand()
    {
        return command;
    }

    public void setCommand(String command)
    {
        this.command = command;
    }

    public String getSender()
    {
        return sender;
    }

    public void setSender(String sender)
    {
        this.sender = sender;
    }

    public String getReplyTo()
    {
        return replyTo;
    }

    public void setReplyTo(String replyTo)
    {
        this.replyTo = replyTo;
    }

    public int getCommunicationChannel()
    {
        return communicationChannel;
    }

    public void setCommunicationChannel(int communicationChannel)
    {
        this.communicationChannel = communicationChannel;
    }

    /**
     * Always returns null; subclasses provide their own static parse.
     */
    public static WiatrackCommand parse(String str) throws CommandParseException
    {
        return null;
    }

    @Override
    public String toString()
    {
        return "command=" + command + ";sender=" + sender + ";replyTo=" + replyTo + ";communicationChannel=" + communicationChannel;
    }
}
