package de.braranex.wiatrack.pro.bravaro;

/**
 * A BravaroApiException is throw when an API method failed.
 * 
 */
public class BravaroApiException extends Exception
{

    /**
     * The result returnes by the api.
     */
    private BravaroResult mResult;

    /**
     * Initializes the exception
     * 
     * @param result The result returned by the Bravaro API.
     */
    public BravaroApiException(BravaroResult result)
    {
        // No cause is attached, so getCause() stays null for exceptions built this way.
        this(result, null);
    }

    public BravaroApiException(int resultCode, String resultMessage)
    {
        this(new BravaroResult(resultCode, resultMessage));
    }

    /**
     * Initializes the exception
     * 
     * @param result The result returned by the Bravaro API.
     * @param originalException An exception that caused the failed.
     */
    public BravaroApiException(BravaroResult result, Exception originalException)
    {
        // result must not be null: its message is read here before any field is set, so a null
        // result throws NullPointerException.
        super(result.getMessage(), originalException);
        mResult = result;
    }

    /**
     * Same as the result based constructor, but builds the BravaroResult from a code and message so
     * callers need not create one.
     */
    public BravaroApiException(int resultCode, String resultMessage, Exception ex)
    {
        this(new BravaroResult(resultCode, resultMessage), ex);
    }

    /**
     * Gets the Result of the exception. The result is returned either if
     * something fails but therefore a result is returned or also all the time
     * if no success.
     * 
     * @return Returns the result. Is never null.
     */
    public BravaroResult getResult()
    {
        return mResult;
    }
}
