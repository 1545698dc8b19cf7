package de.braranex.wiatrack.command;

/**
 * One configuration key with its value, as named in a GET CONFIG or SET CONFIG command.
 */
public class KeyValuePair
{
    private String key;
    private String value;

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
