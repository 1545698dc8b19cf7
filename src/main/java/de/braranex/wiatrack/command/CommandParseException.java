package de.braranex.wiatrack.command;

/**
 * Thrown when command text begins with a known keyword but its remainder cannot be parsed.
 */
public class CommandParseException extends Exception
{
    private static final long serialVersionUID = 6401536258641356740L;
    
    public CommandParseException(String message)
    {
        super(message);
    }
}
