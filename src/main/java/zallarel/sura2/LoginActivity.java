/*
 * Signs the user in. The accept button checks connectivity and that both fields are non-blank,
 * then Login starts a LoginTask that runs the whole sign-in off the main thread. The task calls
 * the REST login, exchanges the returned guid and dni for an OAuth token, and stores the token and
 * user data in PrefManager, the Singleton, the Firebase users node and the local database before
 * opening MainActivity. The valid field is shared between onClick and the two validators, which
 * clear it as a side effect. Cancelling the progress dialog clears the stored session, as does a
 * retry after a failure, which then starts a new task.
 */
package zallarel.sura2;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.rollbar.android.Rollbar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import models.DbHelper;
import models.MiHelper;
import models.PrefManager;
import models.Singleton;
import models.Util;
import models.auth.Auth;
import models.auth.Login;
import models.auth.Token;
import models.auth.User;

import retrofit2.Call;
import retrofit2.Response;

import services.auth.AuthInstance;
import services.auth.AuthService;
import services.client.ClientInstance;
import services.client.RestService;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    Button btnAccept;
    EditText textLogin, textPassword;
    DbHelper dbHelper;
    MiHelper miHelper;
    PrefManager prefManager;
    String username, password;
    /**
     * Reset to true on each accept click and set to false by any validator that fails.
     */
    private Boolean valid = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Rollbar.init(this);

        setContentView(R.layout.activity_login);

        btnAccept = (Button)findViewById(R.id.btnAccept);
        textLogin = (EditText)findViewById(R.id.textLogin);
        textPassword = (EditText)findViewById(R.id.textPassword);
        TextView txtRecordar = (TextView)findViewById(R.id.recordar_clave);

        TextView title1 = (TextView)findViewById(R.id.titulo1);
        TextView title2 = (TextView)findViewById(R.id.titulo2);

        // Underlines the forgot-password text so it reads as a link; it shares this activity's
        // click listener.
        txtRecordar.setPaintFlags(txtRecordar.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtRecordar.setOnClickListener(this);

        Typeface myFont = Typeface.createFromAsset(getAssets(), "fonts/DINPro-Light 2.otf");
        Typeface myFont2 = Typeface.createFromAsset(getAssets(), "fonts/DINPro-Bold.otf");

        title1.setTypeface(myFont);
        title2.setTypeface(myFont2);

        dbHelper = new DbHelper(this);
        prefManager = new PrefManager(this);
        miHelper = new MiHelper();

        btnAccept.setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown( keyCode, event );
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnAccept:
                // Both validators run even if the first fails, so each blank field gets its own
                // error; input of only whitespace counts as blank.
                if(Util.compruebaConexion(this)) {
                    final String _login = textLogin.getText().toString();
                    final String _password = textPassword.getText().toString();

                    valid = true;
                    if (!validateUser(_login)) {
                        textLogin.setError("Ingresa tu usuario");
                    } else {
                        textLogin.setError(null);
                    }

                    if (!validatePassword(_password)) {
                        textPassword.setError("Ingresa tu contraseña");
                    } else {
                        textPassword.setError(null);
                    }

                    if (valid)
                        Login();
                }else {
                    // When offline, the dialog's Reintentar calls Login directly, reading whatever
                    // is in the fields at that moment.
                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    builder.setTitle("Error en la conexión");
                    builder.setMessage("Error no tienes conexión a internet.")
                            .setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Login();
                                }
                            });
                    builder.show();
                }
                break;
        }

        // A second switch handles the forgot-password link; each id matches at most one of the two
        // switches.
        switch (view.getId()){
            case R.id.recordar_clave:
                // LENGTH_INDEFINITE keeps the message up until Aceptar dismisses it.
                final Snackbar snackBar = Snackbar.make(
                        findViewById(R.id.activity_login),
                        "Tu contraseña para ingresar es la misma que usas para entrar a todas las plataformas de la compañía. Si la has olvidado debes cambiarla desde tu equipo de trabajo, con un administrador de red o llamando a la línea ALÓ BIEN (ext. 5555).",
                        Snackbar.LENGTH_INDEFINITE);
                //Sets the number of lines
                TextView textView = (TextView) snackBar.getView().findViewById(android.support.design.R.id.snackbar_text);
                // Raises the line limit of the snackbar's text view so the long message is not cut
                // short.
                textView.setMaxLines(10);
                snackBar.setAction(
                        "Aceptar", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                snackBar.dismiss();
                            }
                        });
                snackBar.show();
                break;
        }
    }

    @Override
    public void onBackPressed(){
        // Back sends the task to the background instead of closing the login screen.
        moveTaskToBack(true);
    }

    /**
     * Reads the fields again rather than reusing the validated values, and sends them with the
     * device address, which may be null. Each call creates a new LoginTask, since an AsyncTask
     * instance can run only once.
     */
    public void Login() {
        String localip = getLocalIpAddress();

        username = textLogin.getText().toString();
        password = textPassword.getText().toString();

        Auth auth = new Auth(username, password, localip);

        LoginTask task = new LoginTask(this);
        task.execute(auth);
    }

    /**
     * Returns the first non-loopback address across all interfaces, in enumeration order, which
     * may be IPv4 or IPv6. Returns null when there is no such address or the interfaces cannot be
     * listed.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return null;
    }

    public boolean validateUser(String user) {
        // The assignment valid = false evaluates to false, so a null or blank value both returns
        // false and clears the shared flag, while a valid value leaves the flag untouched. For
        // example, " " trims to length 0 and fails.
        return (user != null && user.trim().length() != 0) || (valid = false);
    }

    public boolean validatePassword(String pass) {
        // Same rule as validateUser, applied to the password.
        return (pass != null && pass.trim().length() != 0) || (valid = false);
    }

    /**
     * Runs the sign-in steps in doInBackground and reacts on the main thread in onPostExecute or
     * onCancelled. The activity is held weakly so a running task does not keep a closed screen
     * alive.
     */
    private static class LoginTask extends AsyncTask<Auth, Boolean, Boolean> {
        private WeakReference<LoginActivity> context;
        private ProgressDialog progressDialog;
        private RestService service;
        /**
         * Static, so it is set by the first task created and then shared by every later task.
         */
        private static PrefManager prefManager;
        private AuthService authService;
        private DialogInterface.OnCancelListener onCancelListener;

        LoginTask(final LoginActivity context) {
            this.context = new WeakReference<>(context);
            if (prefManager == null)
                prefManager = context.prefManager;
            service = ClientInstance.get(context);
            // Both REST clients are obtained when the task is created, before doInBackground uses
            // them.
            authService = AuthInstance.get();
        }

        /**
         * Builds the dialog at most once per task, using the activity's loading message.
         */
        private void initProgressDialog() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context.get());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(context.get().miHelper.loadinMsg);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            initProgressDialog();

            if (progressDialog != null && !progressDialog.isShowing())
                progressDialog.show();
            // Touching outside cannot dismiss the dialog, so this fires on back press. It clears
            // the stored session and cancels the task with interruption, which can stop a blocking
            // call that is running.
            onCancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    prefManager.clearSession();
                    LoginTask.this.cancel(true);
                }
            };
            progressDialog.setOnCancelListener(onCancelListener);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (isCancelled()) {
                Log.d(LoginTask.class.getName(), "onPostExecute: isCancelled? " + String.valueOf(isCancelled()));
                return;
            }

            final LoginActivity loginContext = context.get();
            // The activity may be gone or finishing by the time the background work ends; then no
            // dialog or navigation is attempted.
            if (loginContext == null || loginContext.isFinishing())
                return;

            if (success) {
                Singleton singleton = Singleton.getInstance();
                // Copies the guid and dni that doInBackground stored as the token username and
                // password into the Singleton.
                singleton.setUsername(prefManager.getTokenUsername());
                singleton.setPassword(prefManager.getTokenPassword());

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                // Opens the main screen and finishes login so back does not return to it.
                Intent intent = new Intent(loginContext, MainActivity.class);
                loginContext.startActivity(intent);
                loginContext.finish();
            } else {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(loginContext);
                builder.setTitle("Error en la conexión");
                // Cancelling the error dialog runs the same listener, which clears the session.
                builder.setOnCancelListener(onCancelListener);
                builder.setMessage("Vuelva a intentarlo.")
                        .setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                LoginActivity loginContext = context.get();
                                // Retry clears the session and calls Login, which starts a fresh
                                // task with the current field values.
                                prefManager.clearSession();
                                loginContext.Login();
                            }
                        }).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Runs on the main thread in place of onPostExecute once the task is cancelled; it
            // clears the session and closes the progress dialog.
            prefManager.clearSession();

            if (context == null)
                return;

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            super.onCancelled();
        }

        @Override
        protected Boolean doInBackground(Auth... data) {
            // Steps run in order and stop with false at the first failed or cancelled one: REST
            // login, token request, storing credentials, filling the Singleton, fetching the
            // picture, the Firebase write, and the local database save.
            final LoginActivity loginContext = context.get();
            final Auth auth = data[0];

            if (loginContext == null || isCancelled())
                return false;

            try {
                Call<Login> authCall = service.login(auth);
                // execute blocks until the response arrives, which is allowed here because
                // doInBackground runs on a worker thread.
                Response<Login> loginResponse = authCall.execute();
                Login login = loginResponse.body();

                if (login == null || !login.result || isCancelled())
                    return false;

                Log.d(loginContext.getClass().toString(), "doInBackground: " + String.format("grant_type: %s | user: %s", "password", login.user.guid));
                // Password grant: the user's guid serves as the username and the dni as the
                // password for the token request.
                Call<Token> tokenCall = authService.token("password", login.user.guid, login.user.dni);
                Response<Token> tokenResponse = tokenCall.execute();

                Log.d(loginContext.getClass().toString(), "doInBackground: " + tokenResponse.toString());

                Token oauth = tokenResponse.body();
                if (oauth == null || isCancelled())
                    return false;

                // The guid and dni are kept as token credentials, and the token is stored both as
                // is and Base64-encoded.
                prefManager.setTokenExpirationDate(oauth.expires);
                prefManager.setTokenUsername(login.user.guid);
                prefManager.setTokenPassword(login.user.dni);
                prefManager.setTokenExpirationDate(oauth.expires);
                prefManager.setLoginCredentials(oauth.token);
                prefManager.setUserCredentials(Base64.encodeToString(oauth.token.getBytes(), Base64.DEFAULT));
                prefManager.setAuth(oauth);

                final User user = login.user;

                // Check for cancellation
                if (isCancelled())
                    return false;

                final Singleton singleton = Singleton.getInstance();

                // Any context already held by the Singleton is kept; the activity is used only
                // when none is set.
                if (singleton.getContext() == null)
                    singleton.setContext(loginContext);

                singleton.setUserID(user.id);
                singleton.setName(user.name);
                singleton.setEmail(user.email);
                singleton.setCompany(user.company);
                singleton.setCompanyID(user.companyId);
                singleton.setCity(user.cityName);
                singleton.setCityID(user.cityId);
                singleton.setSummary(user.summary);

                // Check for cancellation
                if (isCancelled())
                    return false;

                // Picture errors are caught here so a failed download or decode does not fail the
                // sign-in; user.picture then keeps the relative path from the login response.
                try {
                    if (singleton.getContext() == null)
                        singleton.setContext(loginContext);

                    if (user.picture != null) {
                        // The picture field is a path relative to the service's base address; the
                        // downloaded stream is decoded into a bitmap.
                        Bitmap bitmap = BitmapFactory.decodeStream(new URL("https://leyendas.example/WebAPI/" + user.picture).openConnection().getInputStream());

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality argument of 100 has no effect. The bytes
                        // are then Base64-encoded and replace the path in user.picture, which the
                        // Firebase write and local save below both use.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        user.picture = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
                        singleton.setPhoto(user.picture);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Check for cancellation
                if (isCancelled())
                    return false;

                // The current push token is stored in preferences and written to Firebase together
                // with the profile fields.
                String refreshedToken = FirebaseInstanceId.getInstance().getToken();
                prefManager.setToken(refreshedToken);
                final DatabaseReference ref = FirebaseDatabase.getInstance().getReference("users/");

                Map<String, Object> childUpdates = new HashMap();
                Map<String, Object> update = new HashMap();
                update.put("token", refreshedToken);
                update.put("nombre", user.name);
                update.put("imagen", user.picture);
                update.put("correo", user.email);
                update.put("id", user.id);

                // Keys the update by the user id as a string, so this user's record sits at
                // users/<id>; the write is asynchronous and not awaited.
                childUpdates.put(""+user.id, update);
                ref.updateChildren(childUpdates);

                // Check for cancellation
                if (isCancelled())
                    return false;

                DbHelper dbHelper = loginContext.dbHelper;
                Cursor c = dbHelper.getUser();
                // A null cursor or an empty one means a new local user is inserted; otherwise the
                // first row's _id is passed so that row is updated.
                if(c != null ) {
                    if (c.getCount() <= 0)
                        dbHelper.saveUser(user, true, 0);
                    else {
                        c.moveToFirst();
                        dbHelper.saveUser(user, false, Integer.parseInt(c.getString(c.getColumnIndex("_id"))));
                    }
                    c.close();
                }else
                    dbHelper.saveUser(user,true,0);

                dbHelper.saveToken(user.guid,user.dni,oauth.expires);

                prefManager.setFirstTimeLaunch(false);
                // A cancel that arrives after the last check still turns the result into false.
                return !isCancelled();

            } catch (IOException e) {
                // A network error from any of the blocking calls ends the task with false, which
                // shows the retry dialog.
                e.printStackTrace();
                return false;
            }
        }
    }
}
