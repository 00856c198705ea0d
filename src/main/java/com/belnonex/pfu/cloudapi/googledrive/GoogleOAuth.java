package com.belnonex.pfu.cloudapi.googledrive;

import android.content.Context;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeRequestUrl;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.oauth2.Oauth2;
import com.google.api.services.oauth2.model.Tokeninfo;
import com.google.api.services.oauth2.model.Userinfoplus;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

/**
 * Wraps the Google authorization code flow: builds it once per instance, exchanges authorization
 * codes, and stores or loads credentials keyed by pid in a file store under the app's files
 * directory.
 */
public class GoogleOAuth{


    // The scope for reading and writing files in the user's Drive.
    public static final List<String> SCOPES = Arrays.asList(
            "https://www.googleapis.com/auth/drive"
    );

    public static final String REDIRECT_URI = "com.googleusercontent.apps.YOUR_CLIENT_ID:/oauth2redirect";


    /**
     * Directory to store user credentials.
     */
    private static final String DATASTORE_DIR = ".oauthstore";

    /**
     * Filename of the client secrets stored as a class resource
     */
    private static final String CLIENTSECRETS_LOCATION = "client_secrets.json";


    /**
     * Java system property with the base URL (e.g. http://127.0.0.1:8765/) of a stand-in for
     * Google's token and Drive servers; when it is not set the real URLs are used.
     */
    public static final String ROOT_PROPERTY = "cloud.google.root";

    /**
     * realUrl, or path under the base URL named by ROOT_PROPERTY when that is set.
     */
    public static String googleUrl(String realUrl, String path) {
        String root = System.getProperty(ROOT_PROPERTY);
        if (root == null || root.length() == 0) {
            return realUrl;
        }
        return (root.endsWith("/") ? root : root + "/") + path;
    }

    private Context mContext = null;

    /**
     * Factory for the local credential store.
     */
    private FileDataStoreFactory mDataStoreFactory = null;

    /**
     * OAuth 2.0 authorization flow
     */
    private GoogleAuthorizationCodeFlow mFlow = null;

    /**
     * Instance of the HTTP transport.
     */
    private HttpTransport mHttpTransport = null;

    /**
     * Creates the JSON data type that will be used to store user credentials
     */
    private JsonFactory mJsonFactory = null;

    /**
     * GoogleClientSecrets object from the client_secrets.json file
     */
    private GoogleClientSecrets mClientSecrets = null;


    public GoogleOAuth(Context context) {
        // Only the application context is kept, so an Activity passed in is not held; it is used
        // only to find the files directory.
        this.mContext = context.getApplicationContext();
    }


    /**
     * Exchange a code for a stored user credential, and store it in the credential store.
     *
     * @param code the code from Drive Activity
     * @return a Credential representing the Google user which has given the code
     * @throws CodeExchangeException An error occurred.
     */
    public Credential getCredentials(final String code, String pid) throws CodeExchangeException, NoRefreshTokenException,
            ClientIdException, DataStoreException {

        // The credential is already written to the store under pid here. It stays stored even when
        // the refresh token check below throws.
        Credential credentials = exchangeCode(code, pid);

        // Without a refresh token the credential cannot be renewed once the access token expires.
        // The exception carries an authorization URL with no state or user hint, so the caller can
        // send the user through consent again.
        if ( credentials.getRefreshToken() == null ) {
            //もう一度oauth認証をかけるしかない
            throw new NoRefreshTokenException(getAuthorizationUrl());
        }

        return credentials;
    }

    /**
     * Retrieve stored user credentials.
     *
     */
    public Credential getStoredCredentials(String pid) throws ClientIdException, DataStoreException {

        try {
            GoogleAuthorizationCodeFlow  flow = getFlow();
            // Returns whatever the flow's store holds for pid, which may be null when nothing was
            // stored.
            return flow.loadCredential(pid);

        } catch (IOException e) {
            throw new DataStoreException(e);
        }
    }


    /**
     * Build an authorization URL to which the user can be redirected to grant SCOPES.
     */
    public String getAuthorizationUrl(String pid, String state) throws ClientIdException {

        final GoogleAuthorizationCodeRequestUrl urlBuilder = getFlow().newAuthorizationUrl()
                .setRedirectUri(REDIRECT_URI)
                .setState(state)
            ;
        // The user_id hint is added only for a non-empty pid; null or "" leaves it out of the URL.
        if ( ( pid != null ) && ( pid.length() > 0 ) ) {
            urlBuilder.set("user_id", pid);
        }

        return urlBuilder.build();
    }
    /**
     * Same URL as above, but without state or user hint.
     */
    public String getAuthorizationUrl() throws ClientIdException {

        final GoogleAuthorizationCodeRequestUrl urlBuilder = getFlow().newAuthorizationUrl()
                .setRedirectUri(REDIRECT_URI)
                ;
        return urlBuilder.build();
    }

    /**
     * Store OAuth 2.0 credentials in the application's database.
     */
    void storeCredentials(String pid, Credential credentials) throws ClientIdException, IOException {
        final GoogleAuthorizationCodeFlow flow = getFlow();
        // The store is absent when the data store factory could not be created in getFlow. In that
        // case nothing is written and no error is raised.
        if (flow != null && flow.getCredentialDataStore() != null){
            flow.getCredentialDataStore().set(pid, new StoredCredential(credentials));
        }
    }

    /**
     * Instance of the HTTP transport.
     */
    public HttpTransport getHttpTransport() {
        if (mHttpTransport == null) {
            mHttpTransport = AndroidHttp.newCompatibleTransport();
        }
        return mHttpTransport;
    }

    /**
     * Creates the JSON data type that will be used to store user credentials
     */
    public JsonFactory getJsonFactory() {
        if (mJsonFactory == null) {
            mJsonFactory =  new JacksonFactory();
        }
        return mJsonFactory;
    }

    /**
     * Creates the GoogleClientSecrets from client_secrets.json file
     */
    public GoogleClientSecrets getGoogleClientSecrets() throws ClientIdException{

        // The first call loads the secrets with the shared JsonFactory, and later calls return the
        // cached object.
        if (mClientSecrets == null) {
            return getGoogleClientSecrets(getJsonFactory());
        }else{
            return mClientSecrets;
        }
    }

    /**
     * Creates the GoogleClientSecrets from client_secrets.json file
     */
    public GoogleClientSecrets getGoogleClientSecrets(final JsonFactory jsonFactory) throws ClientIdException {

        // A failed load leaves mClientSecrets null, so the next call tries the resource again. The
        // IOException is surfaced as ClientIdException.
        if (mClientSecrets == null) {
            try {
                // load client secrets
                mClientSecrets = GoogleClientSecrets.load(jsonFactory,
                        new InputStreamReader(GoogleOAuth.class
                                .getResourceAsStream(CLIENTSECRETS_LOCATION)));

            } catch (IOException e) {
                e.printStackTrace();
                throw new ClientIdException(e);
            }
        }

        return mClientSecrets;
    }

    /**
     * Creates the FileDataStoreFactory from DATASTORE_DIR
     */
    public FileDataStoreFactory getDataStoreFactory() throws IOException {
        if (mDataStoreFactory == null) {
            // Creates files/.oauthstore in app-private storage, once per instance.
            mDataStoreFactory = new FileDataStoreFactory(new File(
                    mContext.getFilesDir(), DATASTORE_DIR));
        }
        return mDataStoreFactory;
    }

    /**
     * Builds the OAuth 2.0 authorization code flow
     */
    GoogleAuthorizationCodeFlow getFlow() throws ClientIdException {
        // Built once and reused. Transport, JSON factory and client secrets must all be ready
        // first, and a secrets failure aborts with ClientIdException before anything is cached.
        // The "force" approval prompt shows the consent screen on every authorization.
        if (mFlow == null) {
            final HttpTransport httpTransport = getHttpTransport();
            final JsonFactory jsonFactory = getJsonFactory();
            final GoogleClientSecrets clientSecrets = getGoogleClientSecrets(jsonFactory);

            final GoogleAuthorizationCodeFlow.Builder flowBuilder =
                    new GoogleAuthorizationCodeFlow.Builder(httpTransport, jsonFactory
                            , clientSecrets, SCOPES)
                            .setAccessType("online")
                            .setApprovalPrompt("force")
                            .setTokenServerUrl(new GenericUrl(googleUrl("https://oauth2.googleapis.com/token", "token")))
                            ;

            // A data store failure is only logged. The flow is still built, just without a
            // credential store.
            try {
                flowBuilder.setDataStoreFactory(getDataStoreFactory());
            } catch (IOException e) {
                e.printStackTrace();
            }

            mFlow = flowBuilder.build();
        }
        return mFlow;
    }

    /**
     * Exchange a code for a Credential.
     *
     * @param code The authorization code
     * @return A Credential for the Google user
     * @throws CodeExchangeException An error occurred.
     */
    Credential exchangeCode(String code, String pid ) throws ClientIdException, CodeExchangeException, DataStoreException {
        final GoogleAuthorizationCodeFlow flow = getFlow();
        final GoogleTokenResponse response;
        final String redirectUri = "";
        try {

            // The code is posted straight to the token endpoint with the client id and secret from
            // the cached secrets. The redirect URI is sent as an empty string.
            response =
                    new GoogleAuthorizationCodeTokenRequest(getHttpTransport(), getJsonFactory(), googleUrl("https://oauth2.googleapis.com/token", "token"),
                            getGoogleClientSecrets().getDetails().getClientId(),
                            getGoogleClientSecrets().getDetails().getClientSecret(),
                            code, redirectUri)
                            .execute();

        } catch (IOException e) {
            e.printStackTrace();
            throw new CodeExchangeException(e);
        }

        try {
            // A network failure above becomes CodeExchangeException, while a storage failure here
            // becomes DataStoreException, so callers can tell the two apart.
            return flow.createAndStoreCredential(response, pid);
        } catch (IOException e) {
            throw new DataStoreException(e);
        }
    }

    private static class NoUserIdException extends Exception {
    }

    /**
     * Static, so it builds its own transport and JSON factory on each call. An IOException is only
     * printed and ends as NoUserIdException, the same as a reply without an id.
     */
    static com.google.api.services.oauth2.model.Userinfoplus getUserInfo(Credential credential)
            throws NoUserIdException {
        Oauth2 userInfoService =
                new Oauth2.Builder(AndroidHttp.newCompatibleTransport(), new JacksonFactory(), credential)
                        .build();
        com.google.api.services.oauth2.model.Userinfoplus userInfo = null;
        try {
            userInfo = userInfoService.userinfo().get().execute();
        } catch (IOException e) {
            System.err.println("An error occurred: " + e);
        }
        if (userInfo != null && userInfo.getId() != null) {
            return userInfo;
        } else {
            throw new NoUserIdException();
        }
    }
    /**
     * A reply without an email counts as failure even if it carries a user id.
     */
    static com.google.api.services.oauth2.model.Tokeninfo getTokeninfo(Credential credential)
            throws NoUserIdException {
        Oauth2 userInfoService =
                new Oauth2.Builder(AndroidHttp.newCompatibleTransport(), new JacksonFactory(), credential)
                        .build();
        com.google.api.services.oauth2.model.Tokeninfo tokeninfo = null;
        try {
            tokeninfo = userInfoService.tokeninfo()
                    .setAccessToken(credential.getAccessToken())
                    .execute();
        } catch (IOException e) {
            System.err.println("An error occurred: " + e);
        }
        if (tokeninfo != null && tokeninfo.getEmail() != null) {
            return tokeninfo;
        } else {
            throw new NoUserIdException();
        }
    }


    /**
     * Makes two network calls. If both succeed, the userinfo id overwrites the tokeninfo user id;
     * if only tokeninfo succeeds, its value is kept. Returns "" when both fail and never throws.
     */
    public static String getUserId(Credential credential) {
        String userId = "";
        try {
            Tokeninfo tokeninfo = getTokeninfo(credential);
            userId = tokeninfo.getUserId();
        } catch (NoUserIdException e) {
            //例外を発生させない。
            e.printStackTrace();
        }
        try {
            Userinfoplus userinfo = getUserInfo(credential);
            userId = userinfo.getId();
        } catch (NoUserIdException e) {
            //例外を発生させない。
            e.printStackTrace();
        }
        return userId;
    }



    /**
     * Common base of the credential errors. authorizationUrl stays null unless a constructor or
     * setter supplies one; in this class only NoRefreshTokenException is given a URL.
     */
    public static class GetCredentialsException extends Exception {

        protected String authorizationUrl;

        /**
         * Construct a GetCredentialsException.
         *
         * @param authorizationUrl The authorization URL to redirect the user to.
         */
        public GetCredentialsException(String authorizationUrl) {
            this.authorizationUrl = authorizationUrl;
        }
        public GetCredentialsException(Throwable throwable) {
            super(throwable);
        }
        public GetCredentialsException(String authorizationUrl,Throwable throwable) {
            super(throwable);
            this.authorizationUrl = authorizationUrl;
        }

        /**
         * Set the authorization URL.
         */
        public void setAuthorizationUrl(String authorizationUrl) {
            this.authorizationUrl = authorizationUrl;
        }

        /**
         * @return the authorizationUrl
         */
        public String getAuthorizationUrl() {
            return authorizationUrl;
        }
    }

    /**
     * Error indicating that the client secrets could not be loaded.
     */
    public static class ClientIdException extends GetCredentialsException {

        public ClientIdException(String authorizationUrl) {
            super(authorizationUrl);
        }
        public ClientIdException(Throwable throwable) {
            super(throwable);
        }
        public ClientIdException(String authorizationUrl,Throwable throwable) {
            super(authorizationUrl,throwable);
        }
    }

    /**
     * Error indicating that the credential data store could not be accessed.
     */
    public static class DataStoreException extends GetCredentialsException{
        public DataStoreException(String authorizationUrl) {
            super(authorizationUrl);
        }
        public DataStoreException(Throwable throwable) {
            super(throwable);
        }
        public DataStoreException(String authorizationUrl,Throwable throwable) {
            super(authorizationUrl,throwable);
        }
    }

    /**
     * Error indicating that a code exchange has failed.
     */
    public static class CodeExchangeException extends GetCredentialsException {
        public CodeExchangeException(String authorizationUrl) {
            super(authorizationUrl);
        }
        public CodeExchangeException(Throwable throwable) {
            super(throwable);
        }
        public CodeExchangeException(String authorizationUrl,Throwable throwable) {
            super(authorizationUrl,throwable);
        }
    }

    /**
     * Error indicating that no refresh token was received. The user has to be sent to the authorization URL again.
     */
    public static class NoRefreshTokenException extends GetCredentialsException {
        public NoRefreshTokenException(String authorizationUrl) {
            super(authorizationUrl);
        }
    }

}
