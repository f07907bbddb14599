/*
 * Holds the signed-in user's profile and shared Android objects in one process-wide instance, and
 * sends authenticated requests to the web API and to Firebase. setContextDB must run first: it
 * stores the Context and loads the profile fields from the local user row. Methods that need a
 * Context return early while it is null. GetToken obtains a bearer token through a password grant
 * and stores it Base64-encoded in PrefManager; SendNotification and SaveUserPoints decode it into
 * their Authorization header. SaveUserPoints logs points and, when the server confirms, calls
 * SendNotification. SendNotification writes to Firebase and then, except for six account types,
 * posts to the API.
 */
package models;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import models.auth.User;

import org.json.JSONException;
import org.json.JSONObject;

public class Singleton {
    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static Singleton mInstance;
    /**
     * Created on the first request from whichever Context is current, then reused by every later
     * request.
     */
    private RequestQueue queue;
    private PrefManager prefManager;
    /**
     * Set only by setContextDB, which also sets context to the same value.
     */
    private Context contextDB;
    private Cursor cursor;
    //Datos de usuario autenticado
    private int UserID;
    /**
     * setContextDB fills these profile fields from the user row, and persist writes them back.
     * Their setters change memory only until persist runs.
     */
    private String Name;
    private String Photo;
    private String Email;
    private String City;
    private String Company;
    private String Role;
    private int CityID;
    private int CompanyID;

    private String PhotoChat;
    private String Summary;
    private int Points;

    /**
     * Every network and database method checks this first and returns without acting when it is
     * null. SendNotification checks it only after its Firebase write.
     */
    Context context;

    private File file;

    private String videoPath;

    private Bitmap bitmap;

    /**
     * Credentials for the password grant. When username is empty, GetToken loads both of them from
     * the stored token row.
     */
    private String username;
    private String password;

    /**
     * Private, so instances come only from getInstance.
     */
    private Singleton(){

    }

    public int getUserID() {
        return UserID;
    }

    /**
     * Refreshes the token only when the stored expiration parses and the current time is strictly
     * after it. A missing or unparsable value makes parse throw and leaves date null, so no
     * refresh happens.
     */
    public void CheckToken()
    {
        if(context==null){
            return;
        }
        if(prefManager== null){
            this.prefManager = new PrefManager(context);
        }
        String tokenExpirationDate = this.prefManager.getTokenExpirationDate();
        // Reads a day name, day, month name, year, time and zone name, using US month and day
        // names. The GMT-05:00 zone set below is the formatter's default zone.
        SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT-05:00"));
        Date date = null;
        try {
            date = df.parse(tokenExpirationDate);
        } catch (ParseException e) {
            e.printStackTrace();


        }
        Date currentDate = new GregorianCalendar().getTime();
        if(date != null && currentDate.compareTo(date) > 0){
            // Starts with tries at 0, so the retry count begins fresh.
            GetToken(0);
        }
    }

    /**
     * Sends the token request asynchronously and returns before any response arrives. tries counts
     * the failed attempts made so far.
     */
    public void GetToken(final int tries)
    {
        if(context==null){
            return;
        }
        // A new PrefManager is built on every call, so the response handler always writes through
        // one tied to the current Context.
        this.prefManager = new PrefManager(context);
        if(queue== null){
            this.queue = Volley.newRequestQueue(context);
        }
        final DbHelper dbHelper = new DbHelper(context);
        // Falls back to the first row of the stored token table only when no username is held in
        // memory. With no row, the method returns without sending a request.
        if(this.username == null || this.username.length()  == 0){
            Cursor cursor = dbHelper.getToken();
            if(cursor == null){
                return;
            }
            if(cursor.getCount() <= 0){
                return;
            }
            cursor.moveToFirst();
            this.username = cursor.getString(cursor.getColumnIndex("username"));
            this.password = cursor.getString(cursor.getColumnIndex("password"));
        }
        StringRequest loginRequest = new StringRequest(
                Request.Method.POST,
                "https://service.example/WebAPI/token",
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        JSONObject responseJson;

                        try {
                            responseJson = new JSONObject(response);
                            // The token is trimmed and Base64-encoded before it is stored. The
                            // header builders decode it back into the bearer value.
                            byte[] accessToken = responseJson.get("access_token").toString().trim().getBytes();
                            String auth = Base64.encodeToString(accessToken, Base64.DEFAULT);
                            prefManager.setUserCredentials(auth);
                            // The ".expires" text is stored unchanged; CheckToken later parses it
                            // with its date pattern.
                            prefManager.setTokenExpirationDate(responseJson.getString(".expires"));

                            // Deleting before saving keeps a single token row, which is the row
                            // GetToken reads first.
                            dbHelper.deleteToken();
                            dbHelper.saveToken(username, password, responseJson.getString(".expires"));

                        } catch (JSONException e) {
                            // A body missing a field throws at the call that reads it, and nothing
                            // after that call is stored. For example, a body without ".expires"
                            // still stores the new credentials but leaves the old expiration and
                            // the old token row.
                            e.printStackTrace();

                        }

                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Example: the first failure has tries 0, so GetToken(1) runs. Its failure
                        // calls GetToken(2), and a third failure stops because 2 < 2 is false.
                        // That is at most three requests, each also under Volley's own retry
                        // policy.
                        int newTries = tries + 1;
                        if(tries < 2){
                            GetToken(newTries);
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<>();
                params.put("grant_type", "password");
                params.put("username", username);
                params.put("password", password);
                return params;
            }

            @Override
            public String getBodyContentType()
            {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

        };

        // MiHelper.TIMEOUT_VOLLEY sets the timeout for each attempt.
        loginRequest.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(loginRequest);
    }

    /**
     * Builds the message and title from type, writes the notification to Firebase, and then posts
     * it to the API unless type is an excluded account type or context is null. An unlisted type
     * falls to the default case, with the sender's name as its title.
     */
    public void SendNotification(int type, final int idToUser, int idFromUser, String nameFromUser, int idContent)
    {
        String title;
        String content;
        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
        // push().getKey() generates a new unique key on the device. That key is both the
        // notification id and its Firebase path segment, so repeated sends never overwrite one
        // another.
        String notificationId = myRef.push().getKey();

        java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
        // Milliseconds since the epoch. This is stored as the notification time, while
        // last_notification receives the same instant in seconds.
        long time = timestamp.getTime();

        // User-interaction types use the sender's name as the title; account types use a fixed app
        // title instead.
        switch(type)
        {
            case MiHelper.NotificationContentLike:
                content ="Le ha gustado tu publicación";
                title = nameFromUser;
                break;
            case MiHelper.NotificationContentComment:
                content ="Ha comentado en tu publicación";
                title = nameFromUser;
                break;
            case MiHelper.NotificationContentShare:
                content ="Ha compartido tu publicación";
                title = nameFromUser;
                break;
            case MiHelper.NotificationContentVote:
                content ="Ha votado por ti";
                title = nameFromUser;
                // Vote notifications replace whatever idContent was passed with a fixed value, and
                // follow notifications below do the same.
                idContent = 14330;
                break;
            case MiHelper.NotificationContentPointsChellenge:
                content ="Has recibido puntos";
                title = nameFromUser;
                break;
            case MiHelper.NotificationContentFollow:
                content ="Te ha seguido en Leyendas del Servicio";
                title = nameFromUser;
                idContent = 14330;
                break;
            case MiHelper.AccountTypeTrivia:
                content = "Has recibido puntos por una trivia";
                title = "Leyendas del servicio";
                break;
            case MiHelper.AccountTypeVotar:
                content = "Has recibido puntos por votar";
                title = "Leyendas del servicio";
                break;
            case MiHelper.AccountTypeQuitarVoto:
                content = "Has quitado el voto a un usuario ";
                title = "Leyendas del servicio";
                break;
            case MiHelper.AccountTypeVotoPrimero:
                content = "Has recibido puntos por votar";
                title = "Leyendas del servicio";
                break;
            case MiHelper.AccountTypeVoto:
                content = "Has recibido puntos por votar";
                title = "Leyendas del servicio";
                break;
            case MiHelper.AccountTypeVerificarDatos:
                content = "Has recibido puntos";
                title = "Leyendas del servicio";
                break;
            case MiHelper.AccountTypeRedencionPremio:
                content = "Has redimido un premio";
                title = "Leyendas del servicio";
                break;
            case MiHelper.AccountTypePublicacion:
                content = "Has recibido puntos por publicar";
                title = "Leyendas del servicio";
                break;
            case MiHelper.AccountTypeCompartir:
                content = "Has recibido puntos por compartir";
                title = "Leyendas del servicio";
                break;
            default:
                content = "Han interactuado en tu perfil";
                title = nameFromUser;
                break;
        }

        Notification notification = new Notification(notificationId, content, false, type, idContent, time, idFromUser, title, idToUser);

        Map<String, Object> postValues = notification.toMap();

        Map<String, Object> childUpdates = new HashMap<>();
        // Both paths go into one updateChildren call, so Firebase applies them together. For
        // example, 12,345 ms is stored as the notification time, and last_notification receives
        // 12, because the integer division truncates.
        childUpdates.put("notifications/" + notification.getUserTo() + "/" + notification.getNotificationId(), postValues);
        childUpdates.put("last_notification/" + idToUser + "/time", timestamp.getTime() / 1000);


        myRef.updateChildren(childUpdates);

        Map<String, String> params = new HashMap<>();

        params.put("UserNotificated", String.valueOf(notification.getUserTo()));
        params.put("UserNotificater", String.valueOf(notification.getUserFrom()));
        params.put("Message", notification.getMessage());
        params.put("IsViewed", String.valueOf(notification.getViewed()));
        params.put("NotificationTypeId", String.valueOf(notification.getNotificationTypeId()));
        params.put("ContentId", String.valueOf(notification.getContentId()));
        Log.e("Notification send", params.toString());
        // These six types stop after the Firebase write. AccountTypeVoto, AccountTypePublicacion,
        // AccountTypeCompartir and the user-interaction types go on to the API post.
        if(type == MiHelper.AccountTypeVotoPrimero || type == MiHelper.AccountTypeVotar || type == MiHelper.AccountTypeVerificarDatos || type == MiHelper.AccountTypeQuitarVoto || type == MiHelper.AccountTypeRedencionPremio || type == MiHelper.AccountTypeTrivia){
            return;
        }
        // This check comes after the Firebase write, so a null Context skips only the API post.
        if(context==null){
            return;
        }

        final MiHelper miHelper = new MiHelper();

        this.prefManager = new PrefManager(context);
        if(queue== null){
            this.queue = Volley.newRequestQueue(context);
        }
        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(
                        Request.Method.POST,
                        miHelper.getURL()+"NotificationAPI/SaveUserNotification",
                        new JSONObject(params),
                        new com.android.volley.Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.e("SendNotification", response.toString() + "\n---------------------------------");
                            }
                        },
                        new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // An error that carries an HTTP response is ignored. Only a
                                // timeout shows a dialog, and because its button handler is empty,
                                // pressing it just closes the dialog.
                                if (error.networkResponse != null) {
                                    return;
                                }
                                if (error.getClass().equals(TimeoutError.class)) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setTitle("Error en la conexión");
                                    builder.setMessage("Vuelva a intentarlo.")
                                            .setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    }
                                            )
                                            .show();
                                }
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders()
                    {
                        Map<String, String> headers = new HashMap<>();
                        String auth = "";
                        try {
                            auth = new String(miHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8");
                        } catch (UnsupportedEncodingException ex) {
                            ex.printStackTrace();
                        }
                        // Example: credentials that decode to "abc" produce the header "bearer
                        // abc".
                        headers.put("Authorization", String.format("bearer %s", auth));
                        return headers;
                    }
                };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(jsonObjectRequest);
    }

    /**
     * Logs points for the current user under account type code type. It calls SendNotification
     * only when the reply has a true Result; a missing Result, a false one, or an error response
     * sends nothing. The remaining parameters are final so the listener can pass them on.
     */
    public void SaveUserPoints(final int type, final int idToUser, final int idFromUser, final String nameFromUser, final int idContent)
    {
        final MiHelper miHelper = new MiHelper();
        if(context==null){
            return;
        }
        this.prefManager = new PrefManager(context);
        if(queue== null){
            this.queue = Volley.newRequestQueue(context);
        }
        Map<String, String> params = new HashMap<>();
        // Uses the UserID field loaded by setContextDB or setUserID, not idFromUser.
        params.put("UserId", String.valueOf(UserID));
        params.put("AccountTypeCode",String.valueOf(type));

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                miHelper.getURL()+"AccountAPI/AccountSetLogPoint",
                new JSONObject(params),
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if(response.has("Result")){
                                if(response.getBoolean("Result")){
                                    SendNotification(type, idToUser, idFromUser, nameFromUser, idContent);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
            @Override
            public Map<String, String> getHeaders()
            {
                Map<String, String> headers = new HashMap<>();
                String auth = "";
                try {
                    auth = new String(miHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
                headers.put("Authorization", String.format("bearer %s", auth));
                return headers;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(jsonObjectRequest);
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static Singleton getInstance(){
        if (mInstance == null){
            mInstance = new Singleton();
        }
        return mInstance;
    }

    /**
     * Sets both contexts and loads the first user row into the profile fields. With no row, the
     * fields keep their previous values. Role, PhotoChat and Points are not loaded here.
     */
    public void setContextDB(Context contextDB) {
        this.contextDB = contextDB;
        this.context = contextDB;
        cursor = new DbHelper(this.contextDB).getUser();

        if(cursor != null && cursor.getCount() > 0)
        {

            if(cursor.moveToFirst())
            {
                if(cursor.getColumnCount() > 0)
                {
                    this.UserID = cursor.getInt(cursor.getColumnIndex("iduser"));
                    this.Name = cursor.getString(cursor.getColumnIndex("name"));
                    this.Photo = cursor.getString(cursor.getColumnIndex("picture"));
                    this.Email = cursor.getString(cursor.getColumnIndex("correo"));
                    this.City = cursor.getString(cursor.getColumnIndex("city"));
                    this.Company = cursor.getString(cursor.getColumnIndex("company"));
                    this.CompanyID = cursor.getInt(cursor.getColumnIndex("company_id"));
                    this.CityID = cursor.getInt(cursor.getColumnIndex("city_id"));
                    this.Summary = cursor.getString(cursor.getColumnIndex("summary"));
                }
            }
        }
        // The cursor is closed whether or not a row was read.
        if(cursor != null){
            cursor.close();
        }

    }

    /**
     * Writes the in-memory profile over the first stored user row, passing Role as held in memory
     * and a literal 0 to the User constructor.
     */
    public void persist()
    {
        if(context==null){
            return;
        }
        DbHelper dbHelper = new DbHelper(context);
        User user = new User(
                this.UserID,
                this.Name,
                this.Role,
                this.Company,
                this.City,
                this.Email,
                this.CompanyID,
                this.CityID, 0,this.Photo);
        user.setSummary(this.Summary);
        Cursor row = dbHelper.getUser();
        // Only updates an existing row, identified by its _id. With an empty table, moveToFirst is
        // false and nothing is saved.
        if (row.moveToFirst()) dbHelper.saveUser(user, false, row.getInt(row.getColumnIndex("_id")));
        row.close();
    }

    public void setUserID(int userID) {
        this.UserID = userID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public String getPhoto() {
        return Photo;
    }

    public void setPhoto(String photo) {
        this.Photo = photo;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        this.Email = email;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        this.City = city;
    }

    public String getCompany() {
        return Company;
    }

    public void setCompany(String company) {
        this.Company = company;
    }

    public int getCityID() {
        return CityID;
    }

    public void setCityID(int cityID) {
        CityID = cityID;
    }

    public int getCompanyID() {
        return CompanyID;
    }

    public void setCompanyID(int companyID) {
        CompanyID = companyID;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setPoints(int points){
        this.Points = points;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhotoChat() {
        return PhotoChat;
    }

    public void setPhotoChat(String photoChat) {
        PhotoChat = photoChat;
    }

    public String getSummary() {
        return Summary;
    }

    public void setSummary(String summary) {
        Summary = summary;
    }

    public int getPoints() {
        return Points;
    }


    /**
     * Sends a comment notification from the current user to idNotificado. It skips 0 and the
     * current user's own id, so no one notifies themselves. prefManager must already exist, which
     * is the case once CheckToken, GetToken, SendNotification or SaveUserPoints has run with a
     * Context.
     */
    public void notificar(int idNotificado, int idContent){
        if(idNotificado==0||idNotificado==getUserID()){
            return;
        }
        // The content id is recorded in preferences before the notification is sent.
        prefManager.setContentChanged(idContent);
        SendNotification(MiHelper.NotificationContentComment,idNotificado, getUserID(), getName(), idContent);
    }
}
