/*
 * Lazily builds the one RestService and shares it through a static field. Its client runs
 * AuthInterceptor first, so each request carries an Authorization header before it reaches
 * logging, caching and the network. The Context is used only on the first call, to build the
 * interceptor; later calls ignore the Context they pass.
 */
package services.client;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.ihsanbal.logging.Level;
import com.ihsanbal.logging.LoggingInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.internal.platform.Platform;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import services.auth.AuthInterceptor;

public class ClientInstance {

    private static RestService service;

    public static RestService get(Context context) {
        if (service == null) {
            int cacheSize = 10 * 1024 * 1024;
            // 10 MiB (10,485,760 bytes) of response cache in the download cache directory.
            Cache cache = new Cache(Environment.getDownloadCacheDirectory(), cacheSize);

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Interceptors run in the order they are added: AuthInterceptor first, then the
            // logger. The logger is built with loggable(false), so it prints nothing. The
            // seven-minute timeouts also cover the wait for a token refresh.
            OkHttpClient httpClient = builder
                    .addInterceptor(new AuthInterceptor(context))
                    .addInterceptor(new LoggingInterceptor.Builder()
                            .loggable(false)
                            .setLevel(Level.BASIC)
                            .log(Platform.INFO)
                            .build()
                    )
                    .cache(cache)
                    .connectTimeout(7, TimeUnit.MINUTES)
                    .readTimeout(7, TimeUnit.MINUTES)
                    .build();

            // The base URL ends with a slash, which Retrofit requires, and each relative path in
            // RestService resolves under it.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://service.example/WebAPI/api/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient)
                    // Replies on the main thread, as Retrofit does by itself on Android (it can't tell
                    // Android from a plain JVM under Robolectric).
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();

            service = retrofit.create(RestService.class);
        }

        return service;
    }

}
