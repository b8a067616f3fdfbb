/*
 * Holds the credentials and token for a REST API session and decides which grant to use before
 * each request. Callers set credentials or a token, may call login, then call start or startAsync.
 * Both login and start first run ResolveGrantType, which fills mEffectiveGrantType from mGrantType
 * or, under AUTO, from whichever credentials are set. login hands the credentials to RESTApiUtil,
 * and its callbacks store the returned token or record a ServerErrorException in mLastError. start
 * passes the request and the current token to RESTApiUtil.call.
 */
package com.norrelio.adapi.client;

import com.norrelio.adapi.util.RESTApiCallbackInterface;
import com.norrelio.adapi.util.RESTApiUtil;

import org.json.JSONObject;

public class AdapiContext {
    /**
     * AUTO is never itself the effective grant type: ResolveGrantType turns it into ACCESS_TOKEN,
     * CLIENT_CREDENTIALS, PASSWORD, or throws after setting NONE.
     */
    public enum GrantType
    {
        NONE,               //unknown grant type
        AUTO,               //auto determine grant type
        PASSWORD,           //granttype=password
        CLIENT_CREDENTIALS, //granttype=client_credentials
        REFRESH_TOKEN,      //granttype=refresh_token
        ACCESS_TOKEN        //no login required
    }

    public static final String KEY_GRANT_TYPE = "grant_type";
    public static final String KEY_CLIENT_ID = "client_id";
    public static final String KEY_CLIENT_SECRET = "client_secret";
    public static final String KEY_REFRESH_TOKEN = "refresh_token";
    /**
     * Field name read from a successful login response body to obtain the token.
     */
    public static final String KEY_ACCESS_TOKEN="access_token";

    /**
     * Inner, non-static class, so each instance belongs to an AdapiContext; the login callbacks
     * pass the HTTP status as the error code, and the no-argument constructor leaves it 0.
     */
    public class ServerErrorException extends Exception
    {
        private int mErrorCode = 0;
        public ServerErrorException(){super();}
        public ServerErrorException(int errorCode,String errorMessage){
            super(errorMessage);
            mErrorCode = errorCode;
        }

        public int getErrorCode()
        {
            return mErrorCode;
        }


    }
    public class GrantTypeNotResolvedException extends Exception
    {
        public GrantTypeNotResolvedException(){super();}
        public GrantTypeNotResolvedException(String message){super(message);}
    }
    /**
     * Preferences (client app)
     */
    protected String mProtocol="http";
    protected String mHost="localhost";
    protected int mPort=8080;
    /**
     * Reset to null by each login and set only by a login error callback.
     */
    protected ServerErrorException mLastError = null;


    protected GrantType mGrantType;
    /**
     * NONE until the first resolution, then recomputed on every login and start.
     */
    protected GrantType mEffectiveGrantType;
    protected String mClientId;
    protected String mClientSecret;
    protected String mRefreshToken;
    protected String mUsername;
    protected String mPassword;
    protected String mAccessToken;
    /**
     * Field initializers run in declaration order, so this is built with "http", "localhost" and
     * 8080; assigning mProtocol, mHost or mPort afterwards does not rebuild it.
     */
    protected RESTApiUtil mApiUtil = new RESTApiUtil(mProtocol,mHost,mPort);
    public  String mResponseString;

    protected AdapiContext()
    {
        loadFromPreferences();
    }

    //read the settings
    protected void loadFromPreferences()
    {
        // Starts at AUTO with nothing set, so the first resolution throws unless a token or
        // credentials are supplied first.
        mGrantType = GrantType.AUTO;
        mEffectiveGrantType = GrantType.NONE;
        mClientId = null;
        mClientSecret = null;
        mRefreshToken = null;
        mUsername = null;
        mPassword = null;
        mAccessToken = null;
    }

    //write settings
    protected void saveToPreferences()
    {

    }

    //handling of grant type auto resolve
    protected void ResolveGrantType() throws GrantTypeNotResolvedException
    {

        // Example: with client id, secret, username and password all set, AUTO picks
        // CLIENT_CREDENTIALS; setting a token as well makes it pick ACCESS_TOKEN. REFRESH_TOKEN is
        // only reached by setting it explicitly.
        if (mGrantType == GrantType.AUTO)
        {
            //reverse order

            if (mAccessToken != null)
            {
                mEffectiveGrantType = GrantType.ACCESS_TOKEN;
            }
            else if ((mClientId != null) && (mClientSecret != null))
            {
                mEffectiveGrantType = GrantType.CLIENT_CREDENTIALS;
            }
            else if ((mUsername != null) && (mPassword != null))
            {
                mEffectiveGrantType = GrantType.PASSWORD;
            }
            else
            {
                // Reset before throwing so getEffectiveGrantType does not keep reporting an
                // earlier choice.
                mEffectiveGrantType = GrantType.NONE;
                throw new GrantTypeNotResolvedException();
            }
        }
        else
        {
            // An explicit grant type is used as is, without checking that its credentials are
            // present.
            mEffectiveGrantType = mGrantType;
        }

    }

    public void login() throws GrantTypeNotResolvedException {
        //clear
        mLastError=null;
        // A resolution failure propagates before any request, with mLastError already cleared.
        ResolveGrantType();
        // ACCESS_TOKEN, REFRESH_TOKEN and NONE send nothing here; ACCESS_TOKEN relies on the token
        // already set.
        switch (mEffectiveGrantType) {
            case CLIENT_CREDENTIALS:
                mApiUtil.loginByClientCredential(mClientId, mClientSecret, new RESTApiCallbackInterface() {
                    @Override
                    public void onSuccess(int httpcode, String retVal) {
                         // A success body that is not JSON leaves mAccessToken unchanged, so an
                         // earlier token stays in use.
                         if(RESTApiUtil.isJSONString(retVal))
                         {
                             JSONObject param=RESTApiUtil.parseJSONString(retVal);
                             mAccessToken=RESTApiUtil.getJSONValue(param,KEY_ACCESS_TOKEN);
                         }
                    }

                    @Override
                    public void onError(int httpcode, String retVal) {
                        // Clearing the token makes a later start under this grant send nothing.
                        System.out.println("http:" + httpcode + ",value:" + retVal);
                        //no token !!!
                        mAccessToken = null;
                        mLastError=new ServerErrorException(httpcode,retVal);
                    }
                });
                break;
            case PASSWORD:
                mApiUtil.loginByPassword(mUsername, mPassword, new RESTApiCallbackInterface() {
                    @Override
                    public void onSuccess(int httpcode, String retVal) {
                        if(RESTApiUtil.isJSONString(retVal))
                        {
                            JSONObject param=RESTApiUtil.parseJSONString(retVal);
                            mAccessToken=RESTApiUtil.getJSONValue(param,KEY_ACCESS_TOKEN);
                        }
                    }

                    @Override
                    public void onError(int httpcode, String retVal) {
                        System.out.println("http:" + httpcode + ",value:" + retVal);
                        mAccessToken = null;
                        mLastError=new ServerErrorException(httpcode,retVal);
                    }
                });
                break;
            case REFRESH_TOKEN:
                break;

        }
    }

    //start the server control
    public void start(String apiUri, String param, final String method, final RESTApiCallbackInterface callbackobj ) throws GrantTypeNotResolvedException
    {
        this.start( apiUri,  param,  method, callbackobj, false);
    }

    public void  startAsync(String apiUri,String param,final String method, final RESTApiCallbackInterface callbackobj) throws GrantTypeNotResolvedException {
        this.start( apiUri, param, method, callbackobj, true);
    }

    /**
     * ACCESS_TOKEN issues the call, and so do PASSWORD and CLIENT_CREDENTIALS once their login
     * holds a token. Otherwise nothing is sent and callbackobj is never invoked.
     */
    public void start(String apiUri, String param, final String method, final RESTApiCallbackInterface callbackobj,boolean async ) throws GrantTypeNotResolvedException
    {
        // Once login has stored a token, AUTO resolves to ACCESS_TOKEN here on the next call,
        // regardless of the other credentials.
        ResolveGrantType();
        switch (mEffectiveGrantType) {

            case PASSWORD:
            case CLIENT_CREDENTIALS:
                if (mAccessToken == null) break;
                // falls through: the call goes out with the token the login obtained
            case ACCESS_TOKEN:

                mApiUtil.call(apiUri,param,method, mAccessToken,callbackobj, async);
                break;
        }
    }


    public void setGrantType(GrantType granType)
    {
        mGrantType = granType;
    }
    /**
     * The refresh token is only kept for getRefreshToken; login sends nothing for REFRESH_TOKEN.
     */
    public void setClientCredentials(String clientId, String clientSecret,String refreshToken)
    {
        mClientId = clientId;
        mClientSecret = clientSecret;
        mRefreshToken = refreshToken;
    }
    public void setUserCredentials(String username, String password )
    {
        mUsername = username;
        mPassword = password;
    }
    /**
     * A non-null token makes AUTO resolve to ACCESS_TOKEN ahead of any credentials.
     */
    public void setAccessToken(String accessToken)
    {
        mAccessToken = accessToken;
    }


    public GrantType getGrantType()
    {
        return mGrantType;
    }
    /**
     * Reflects the most recent resolution, not the current credentials.
     */
    public GrantType getEffectiveGrantType()
    {
        return mEffectiveGrantType;
    }
    public String getClientId()
    {
        return mClientId;
    }

    public String getClientSecret()
    {
        return mClientSecret;
    }

    public String getRefreshToken()
    {
        return mRefreshToken;
    }

    public String getUsername()
    {
        return mUsername;
    }

    public String getPassword()
    {
        return mPassword;
    }

    public String getAccessToken()
    {
        return mAccessToken;
    }

    public ServerErrorException getLastError()
    {
        return mLastError;
    }
}
