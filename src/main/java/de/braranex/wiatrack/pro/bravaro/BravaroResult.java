package de.braranex.wiatrack.pro.bravaro;

/**
 * Holds the Result of Bravaro. A result includes the result itself and if it
 * failed a human readable message.
 * 
 */
public class BravaroResult
{
    /**
     * Result constant indicates that the success was something ok. It's only
     * used for simplify the process.
     */
    public static final int RESULT_OK = 0;

    /**
     * Invalid session
     */
    public static final int RESULT_INVALID_SESSION = 1;

    /**
     * Invalid service name
     */
    public static final int RESULT_INVALID_SERVICE_NAME = 2;

    /**
     * Invalid result
     */
    public static final int RESULT_INVALID_RESULT = 3;

    /**
     * Invalid input
     */
    public static final int RESULT_INVALID_INPUT = 4;

    /**
     * Invalid request
     */
    public static final int RESULT_INVALID_REQUEST = 5;

    /**
     * Unknown Bravaro error.
     */
    public static final int RESULT_UNKNOWN_BRAVARO_ERROR = 6;

    /**
     * Access denied
     */
    public static final int RESULT_ACCESS_DENIED = 7;

    /**
     * Invalid user name or password
     */
    public static final int RESULT_INVALID_USER_OR_PASSWORD = 8;

    /**
     * Unreachable authorization server
     */
    public static final int RESULT_UNREACHABLE_AUTHORIZATION_SERVER = 9;

    /**
     * Request limit reached
     */
    public static final int RESULT_REQUEST_LIMIT_REACHED = 10;

    /**
     * Error during password reset
     */
    public static final int RESULT_ERROR_DURING_PASSWORD_RESET = 11;

    /**
     * No messages for selected interval
     */
    public static final int RESULT_NO_MESSAGES_FOR_INTERVAL = 1001;

    /**
     * Element already exists
     */
    public static final int RESULT_ELEMENT_EXISTS = 1002;

    /**
     * Only 1 request allowed.
     */
    public static final int RESULT_ONLY_ONE_REQUEST_ALLOWED = 1003;

    /**
     * An unknown error.
     */
    public static final int RESULT_UNKNOWN_ERROR = -2;

    /**
     * Session is empty, user not logged in.
     */
    public static final int RESULT_SESSION_EMPTY = -10;

    /**
     * Constant used as default value, when the result is not set.
     */
    public static final int RESULT_NOT_SET = -1;

    /**
     * The result code.
     */
    private int mResponse;

    /**
     * The message.
     */
    private String mMessage;

    /**
     * Initializes the result with the result code
     * 
     * @param resultCode The result code
     * @param resultMessage The human readable message
     */
    public BravaroResult(int resultCode, String resultMessage)
    {
        // The message may be empty or null; it is stored as given.
        mResponse = resultCode;
        mMessage = resultMessage;
    }

    /**
     * Gets the human readable message
     * 
     * @return Returns the message.
     */
    public String getMessage()
    {
        return mMessage;
    }

    /**
     * The result code, that describes the result.
     * 
     * @return Returns the result code.
     */
    public int getResponse()
    {
        return mResponse;
    }

    /**
     * Gets a flag if the result was successful or not.
     * 
     * @return Returns true if no error occurred otherwise false.
     */
    public boolean isSuccess()
    {
        // Only code 0 counts as success; every negative local code, RESULT_NOT_SET included,
        // counts as failure.
        return mResponse == RESULT_OK;
    }

    /**
     * Gets a flag if the result is a failure. This is the opposite of
     * isSuccess()
     * 
     * @return Returns true if a failure occurred otherwise false.
     */
    public boolean isFailure()
    {
        return !isSuccess();
    }

}
