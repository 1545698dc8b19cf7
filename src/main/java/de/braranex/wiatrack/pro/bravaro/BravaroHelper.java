package de.braranex.wiatrack.pro.bravaro;

import com.bravaro.core.Session;
import com.bravaro.extra.SearchSpec;
import com.bravaro.item.Item;
import com.bravaro.item.Unit;
import com.bravaro.remote.handlers.ResponseHandler;
import com.bravaro.remote.handlers.SearchResponseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Each getInstance call creates a new helper, so login state and session are per instance and not
 * shared.
 */
public class BravaroHelper
{
    public interface QueryUnitsFinishedListener
    {
        /**
         * The method is called when the asynchronous query for all units is
         * finished
         * 
         * @param result The result of the unit query
         * @param units A list of units that can be null if the query failed
         */
        public void onQueryUnitsFinished(BravaroResult result, List<Unit> units);
    }

    /**
     * Holds the current session
     */
    private Session mSession;

    /**
     * URL of the Bravaro server
     */
    private String mBravaroUrl = "https://hst-api.bravaro.com";

    /**
     * Name of the Bravaro user
     */
    private String mUserName = "bravaro_user";

    /**
     * Password of the Bravaro user
     */
    private String mPassword = "YOUR_BRAVARO_PASSWORD";

    /**
     * Holds the current logged in state
     */
    private boolean mLoggedIn = false;

    /**
     * Creates an instance of BravaroHelper
     * 
     * @return Returns the new instance
     */
    public static BravaroHelper getInstance()
    {
        // Not a singleton: a second call returns a fresh helper that reports isLoggedIn() as
        // false.
        return new BravaroHelper();
    }

    /**
     * Initializes the helper object
     */
    private BravaroHelper()
    {
    }

    /**
     * Gets the current state of the login
     * 
     * @return Returns true if the user is logged in
     */
    public boolean isLoggedIn()
    {
        return mLoggedIn;
    }

    /**
     * Performas a login asynchronously to Bravaro. The outer responseHandler is
     * forwarded response messages to.
     * 
     * @param responseHandler The outer response handler for the login
     */
    public void login(final ResponseHandler responseHandler)
    {
        // get the session
        mSession = Session.getInstance();
        // The session must be initialised with the server URL before login, otherwise login has no
        // target.
        mSession.initSession(mBravaroUrl);

        // The callback runs asynchronously; mLoggedIn changes only when the server answers, not
        // when this method returns.
        mSession.login(mUserName, mPassword, new ResponseHandler()
        {
            @Override
            public void onSuccess(String response)
            {
                super.onSuccess(response);

                // remember the new login state
                mLoggedIn = true;

                // forward the login response
                if (responseHandler != null)
                {
                    // The logged in flag is set before forwarding, so the outer handler can
                    // already call queryUnitsAsync.
                    responseHandler.onSuccess(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error)
            {
                super.onFailure(statusCode, error);

                // remember the new login state
                mLoggedIn = false;

                // forward the login response
                if (responseHandler != null)
                {
                    // A failed login also clears a previous logged in state.
                    responseHandler.onFailure(statusCode, error);
                }
            }
        });
    }

    /**
     * Performas a logout asynchronously from Bravaro
     */
    public void logout()
    {
        // mSession is only set by login, so calling logout before login throws
        // NullPointerException. The helper counts as logged out from here on.
        mLoggedIn = false;
        mSession.logout(new ResponseHandler()
        {
            @Override
            public void onSuccess(String response)
            {
                super.onSuccess(response);
            }

            @Override
            public void onFailure(int statusCode, Throwable error)
            {
                super.onFailure(statusCode, error);
            }
        });
    }

    /**
     * Starts a new query async to Bravaro which units are available. The result
     * is forwardet to the listener.
     * 
     * @param listener The listener for the result
     * @throws BravaroApiException Is thrown if the user is not logged in
     */
    public void queryUnitsAsync(final QueryUnitsFinishedListener listener) throws BravaroApiException
    {
        // check if there's a logged in session
        if (!isLoggedIn())
        {
            // Fails synchronously rather than through the listener when no login has succeeded.
            throw new BravaroApiException(BravaroResult.RESULT_SESSION_EMPTY, "The user is not logged in.");
        }

        SearchSpec spec = new SearchSpec();
        spec.setItemsType(Item.ItemType.avl_unit);
        spec.setPropName("sys_name");
        // The mask "*" matches every unit name, and results are sorted by that same name.
        spec.setPropValueMask("*");
        spec.setSortType("sys_name");

        SearchResponseHandler handler = new SearchResponseHandler()
        {
            @Override
            public void onSuccessSearch(Item... items)
            {
                super.onSuccessSearch(items);

                // Success is reported even when no units are found.
                BravaroResult result = new BravaroResult(BravaroResult.RESULT_OK, "");
                // The list stays null when the search returns no items, so listeners get null both
                // for failure and for an empty result.
                ArrayList<Unit> retVal = null;
                for (Item current: items)
                {
                    if (retVal == null)
                    {
                        retVal = new ArrayList<Unit>();
                    }

                    // The search is limited to avl_unit items, which is what this cast relies on.
                    retVal.add((Unit) current);
                }

                // forward the result
                listener.onQueryUnitsFinished(result, retVal);
            }

            @Override
            public void onFailure(int statusCode, Throwable error)
            {
                super.onFailure(statusCode, error);

                // forward the result
                listener.onQueryUnitsFinished(BravaroHelper.getResultForErrorCode(statusCode), null);
            }
        };
        // Asks for indices 0 to Integer.MAX_VALUE, in effect every matching unit, with the base
        // data flag plus bit 0x400.
        mSession.searchItems(spec, 1, Item.dataFlag.base.getValue() | 0x400L, 0, Integer.MAX_VALUE, handler);
    }

    /**
     * Gets a local result for a given Bravaro ErrorCode. The local result holds
     * the meaning of the error in the local enumeration.
     * 
     * @param errorCode The Bravaro error code returned by the remote bravaro server.
     * @return Returns the local result. Is never null.
     */
    public static BravaroResult getResultForErrorCode(int errorCode)
    {
        int localErrorCode = convertBravaroErrorCodeToWiatrackErrorCode(errorCode);

        BravaroResult localResult;
        // The converter returns RESULT_NOT_SET for a code it does not know.
        if (localErrorCode != BravaroResult.RESULT_NOT_SET)
        {
            // The message holds the raw Bravaro code, not the local one; for example code 7 gives
            // "Error occured. Bravaro error code: 7".
            localResult = new BravaroResult(localErrorCode, convertBravaroErrorCodeToMessage(errorCode));
        }
        else
        {
            // unknown error
            localResult = new BravaroResult(BravaroResult.RESULT_UNKNOWN_BRAVARO_ERROR, "Unknown error");
        }

        return localResult;
    }

    /**
     * Return the error message for the Bravaro error code
     * 
     * @param errorCode The error code returned by the remote server.
     * @return Returns the error message. Is never null.
     */
    private static String convertBravaroErrorCodeToMessage(int errorCode)
    {
        return "Error occured. Bravaro error code: " + errorCode;
    }

    /**
     * Converts the Bravaro error code to a local error code
     * 
     * @param bravaroErrorCode The bravaro error code to convert.
     * @return Returns the converted error code or, if it does not exist,
     *         RESULT_NOT_SET (-1).
     */
    private static int convertBravaroErrorCodeToWiatrackErrorCode(int bravaroErrorCode)
    {
        // Codes 0 to 11 and 1001 to 1003 map to constants with the same numeric value.
        int retVal = 0;
        switch (bravaroErrorCode)
        {
            case 0:
                retVal = BravaroResult.RESULT_OK;
                break;
            case 1:
                retVal = BravaroResult.RESULT_INVALID_SESSION;
                break;
            case 2:
                retVal = BravaroResult.RESULT_INVALID_SERVICE_NAME;
                break;
            case 3:
                retVal = BravaroResult.RESULT_INVALID_RESULT;
                break;
            case 4:
                retVal = BravaroResult.RESULT_INVALID_INPUT;
                break;
            case 5:
                retVal = BravaroResult.RESULT_INVALID_REQUEST;
                break;
            case 6:
                retVal = BravaroResult.RESULT_UNKNOWN_BRAVARO_ERROR;
                break;
            case 7:
                retVal = BravaroResult.RESULT_ACCESS_DENIED;
                break;
            case 8:
                retVal = BravaroResult.RESULT_INVALID_USER_OR_PASSWORD;
                break;
            case 9:
                retVal = BravaroResult.RESULT_UNREACHABLE_AUTHORIZATION_SERVER;
                break;
            case 10:
                retVal = BravaroResult.RESULT_REQUEST_LIMIT_REACHED;
                break;
            case 11:
                retVal = BravaroResult.RESULT_ERROR_DURING_PASSWORD_RESET;
                break;
            case 1001:
                retVal = BravaroResult.RESULT_NO_MESSAGES_FOR_INTERVAL;
                break;
            case 1002:
                retVal = BravaroResult.RESULT_ELEMENT_EXISTS;
                break;
            case 1003:
                retVal = BravaroResult.RESULT_ONLY_ONE_REQUEST_ALLOWED;
                break;
            default:
                // an unknown error occurred
                retVal = BravaroResult.RESULT_NOT_SET;
                break;
        }

        return retVal;
    }
}
