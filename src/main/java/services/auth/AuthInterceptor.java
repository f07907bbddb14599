/*
 * OkHttp interceptor that puts an Authorization header on each outgoing request. It reuses the
 * token stored in PrefManager while that token is alive. Otherwise it fetches a new token
 * synchronously through AuthService, using the stored username and password, and saves it for
 * later requests.
 */
package services.auth;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import models.DbHelper;
import models.PrefManager;
import models.auth.Token;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

@SuppressWarnings("FieldCanBeLocal")
public class AuthInterceptor implements Interceptor {

    private DbHelper dbHelper;
    private PrefManager manager;

    public AuthInterceptor(Context context) {
        manager = new PrefManager(context);
        dbHelper = new DbHelper(context.getApplicationContext());
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();

        AuthService service = AuthInstance.get();
        Token auth = manager.getAuth();

        String token = "";
        String type = "";

        // A missing or expired token triggers a blocking password-grant call on the thread running
        // the interceptor. A network failure inside execute throws an IOException out of
        // intercept.
        if (auth == null || !auth.isAlive()) {
            Log.v("AuthInterceptor", "Token is null or expired");

            String username = manager.getTokenUsername();
            String password = manager.getTokenPassword();

            Log.v("AuthInterceptor", String.format("username: %s", username));

            auth = service.token("password", username, password).execute().body();

            // With no reply body, token and type stay empty, so the header becomes a single space
            // and the request still proceeds.
            if (auth == null) {
                Log.v("AuthInterceptor", "Cannot connect to server");
            }else{
                token = auth.token;
                type = auth.type;
                manager.setAuth(auth);
            }
        }else{
            token = auth.token;
            type = auth.type;
        }

        // For example, type Bearer with token abc gives "Bearer abc". trim removes only the
        // whitespace around the token.
        builder.header("Authorization", String.format("%s %s", type, token.trim()));

        return chain.proceed(builder.build());
    }
}
