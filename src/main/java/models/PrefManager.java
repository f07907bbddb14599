/*
 * Wraps one private SharedPreferences file holding app settings and session data: the first-launch
 * flag, credentials, the notification token, the Gson-serialized auth Token, counters and
 * timestamps. The constructor opens the file and keeps a single Editor. Every setter writes
 * through that editor and then calls commit, so each change is written synchronously before the
 * setter returns. Getters read straight from the file and supply a default for a missing key.
 * clearSession removes the session keys through setAuth, setToken and the token username and
 * password setters.
 */
package models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import models.auth.Token;

public class PrefManager {
    /**
     * Every PrefManager built from the app's Context opens this same file, so a value set through
     * one instance is visible through the others.
     */
    private static final String PREF_NAME = "preferencias";


    private SharedPreferences pref;

    /**
     * Created once in the constructor and reused by every setter. After setEditor replaces it,
     * setters write through the replacement while getters still read pref.
     */
    private SharedPreferences.Editor editor;



    public void setIdUser(int idUser) {
        editor.putInt("idUser", idUser);
        editor.commit();
    }

    /**
     * Equivalent to clearSession(false).
     */
    public void clearSession(){
        clearSession(false);
    }

    /**
     * Passing null to the string setters removes those keys, so afterwards getTOKEN returns an
     * empty string and getAuth returns a new empty Token. The first-launch flag is set to true on
     * both branches, so isFirstTimeLaunch reports true after any clear.
     */
    public void clearSession(boolean haveToKeepPermission){
        setAuth(null);
        setToken(null);
        setTokenUsername(null);
        setTokenPassword(null);
        setFirstTimeLaunch(true);
        if(haveToKeepPermission){
            setFirstTimeLaunch(true);
        }
    }

    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";

    public void setFirstTimeLaunch(boolean isFirstTime) {
        editor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime);
        editor.commit();
    }

    /**
     * Defaults to true, so a fresh install with no stored key counts as a first launch.
     */
    public boolean isFirstTimeLaunch() {
        return pref.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }

    /**
     * No method in this class writes this key; it reads false unless something sets it through
     * setValue or getEditor.
     */
    public boolean isAvailable() {
        return pref.getBoolean("IsAvailable", false);
    }

    public boolean isProfileChanged(){
        return  pref.getBoolean("IsProfileChanged", false);
    }

    public void setIsProfileChanged(boolean isProfileChanged){
        this.editor.putBoolean("IsProfileChanged", isProfileChanged);
        this.editor.commit();
    }

    public PrefManager(Context context) {

        // MODE_PRIVATE limits the file to this app.
        this.pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        this.editor = pref.edit();

    }

    private static final String USER_CREDENTIALS = "UserCredentials";

    /**
     * The literal key equals USER_CREDENTIALS, so getUserCredentials reads the entry written here.
     */
    public void setUserCredentials(String userCredentials){
        editor.putString("UserCredentials", userCredentials);
        editor.commit();
    }

    public void setUserAvailableVotes(int votes){
        editor.putInt("userAvailableVotes", votes);
        editor.commit();
    }

    public long getLastUpdate(){
        // When the key was never set, the default is the current time in epoch seconds, not
        // milliseconds, so a first read looks like an update that just happened.
        return pref.getLong("lastUpdate", System.currentTimeMillis() / 1000);
    }

    public void setLastUpdate(long lastTime){
        editor.putLong("lastUpdate", lastTime);
        editor.commit();
    }

    /**
     * Uses the same seconds-based default as getLastUpdate, but under its own key.
     */
    public long getLastUpdateNoti(){
        return pref.getLong("lastUpdateNoti", System.currentTimeMillis() / 1000);
    }

    public void setLastUpdateNoti(long lastTime){
        editor.putLong("lastUpdateNoti", lastTime);
        editor.commit();
    }

    public int getUserAvailableVotes(){
        return pref.getInt("userAvailableVotes", 0);
    }

    public String getUserCredentials(){
        return pref.getString(USER_CREDENTIALS, "");
    }

    public int getContentChanged(){
        return pref.getInt("ChangedContent",0);
    }

    public void setContentChanged(int contentId){
        editor.putInt("ChangedContent",contentId);
        editor.commit();
    }


    private static final String LOGIN_CREDENTIALS = "LoginCredentials";

    public void setLoginCredentials(String loginCredentials){
        editor.putString(LOGIN_CREDENTIALS, loginCredentials);
        editor.commit();
    }

    public String getLoginCredentials(){
        return pref.getString(LOGIN_CREDENTIALS, "");
    }

    private static final String TOKEN = "TokenNotification";

    public void setToken(String noToken)
    {
        editor.putString(TOKEN, noToken);
        editor.commit();
    }

    /**
     * Returns the value stored by setToken, or an empty string when the key is unset or was
     * cleared.
     */
    public String getTOKEN()
    {
        return pref.getString(TOKEN,"");
    }

    public void setHasAccepted(boolean accepted){
        editor.putBoolean("HAS_ACCEPTED", accepted);
        editor.commit();
    }

    public boolean isHasAccepted(){
        return pref.getBoolean("HAS_ACCEPTED", false);
    }

    private static final String TOKEN_EXPIRATION_DATE = "TokenExpirationDate";


    public void setTokenExpirationDate(String tokenExpirationDate){
        editor.putString(TOKEN_EXPIRATION_DATE, tokenExpirationDate);
        editor.commit();
    }

    private static final String TOKEN_USERNAME = "Username";
    private static final String LOGIN_CREDENTIALS_DATE = "LoginCredentialsDate";

    public String getTokenUsername(){
        // Returns a fixed literal until a username is stored. Because clearSession removes the
        // key, that literal comes back after a clear.
        return pref.getString(TOKEN_USERNAME, "YOUR_TOKEN_USERNAME");
    }

    public void setTokenUsername(String username){
        editor.putString(TOKEN_USERNAME, username);
        editor.commit();
    }

    public String getTokenExpirationDate(){
        return pref.getString(TOKEN_EXPIRATION_DATE, "");
    }

    public void setName(String name)
    {
        editor.putString("nombre", name);
        editor.commit();
    }

    public String getName()
    {
        // This fixed display name is returned until setName stores one.
        return pref.getString("nombre", "Usuario leyenda del servicio");
    }

    private static final String TOKEN_PASSWORD = "Password";

    public String getTokenPassword(){
        return pref.getString(TOKEN_PASSWORD, "YOUR_TOKEN_PASSWORD");
    }

    public void setTokenPassword(String password){
        editor.putString(TOKEN_PASSWORD, password);
        editor.commit();
    }

    /**
     * Exposes the shared editor. Edits made through it are persisted only once some caller
     * commits.
     */
    public SharedPreferences.Editor getEditor() {
        return editor;
    }

    public void setEditor(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    public void setNotificationsCount(int count)
    {
        editor.putInt("notificationCount", count);
        editor.commit();
    }
    public int getNotificationsCount()
    {
        return pref.getInt("notificationCount",0);
    }

    public void setSummaryChanged(String summary){
        // summary must be non-null, because length() throws on null. An empty string removes the
        // key instead of storing it, and getSummary returns an empty string in either case.
        if(summary.length() == 0){
            editor.remove("summary");
            editor.commit();
        }
        else{
            editor.putString("summary", summary);
            editor.commit();
        }
    }
    public String getSummary()
    {
        return pref.getString("summary","");
    }


    public void setFollowersChanged(boolean followerschanged){
        editor.putBoolean("followerschanged", followerschanged);
        editor.commit();
    }
    public boolean getFollowersChanged()
    {
        return pref.getBoolean("followerschanged",false);
    }

    /**
     * Generic typed accessors for keys that have no dedicated method. Reading a key with a getter
     * of a different type than the one it was stored with throws ClassCastException.
     */
    public String getValue(String key, String value)
    {
        return pref.getString(key, value);
    }

    public int getValue(String key, int value)
    {
        return pref.getInt(key, value);
    }

    public boolean getValue(String key, boolean value)
    {
        return pref.getBoolean(key,value);
    }

    public void setValue(String key, String value)
    {
        editor.putString(key, value);
        editor.commit();
    }

    public void setValue(String key, int value)
    {
        editor.putInt(key, value);
        editor.commit();
    }

    public void setValue(String key, boolean value)
    {
        editor.putBoolean(key, value);
        editor.commit();
    }
    /**
     * Reads a separate boolean key; setSummaryChanged writes the "summary" string, not this flag.
     */
    public boolean getSummaryChanged()
    {
        return pref.getBoolean("summarychanged", false);
    }

    private static final String CREDENTIALS = "credentials";

    /**
     * The Token is stored as JSON under "auth". A missing or empty entry, including one removed by
     * setAuth(null), yields a new Token rather than null; otherwise Gson rebuilds the object from
     * the JSON.
     */
    public Token getAuth() {
        String token = pref.getString("auth","");
        if (token.isEmpty()) {
          return new Token();
        } else {
          Gson gson = new Gson();
          return gson.fromJson(token, Token.class);
        }
    }

    public void setAuth(Token token) {
        if (token==null) {
            // A null put removes the key, which getAuth then treats as empty.
            editor.putString("auth", null);
        } else {
            Gson gson = new Gson();
            editor.putString("auth", gson.toJson(token));
        }
        editor.commit();
    }
}
