/*
 * Lazily builds a single AuthService for the token endpoint and keeps it in a static field for
 * every later call. Its base URL sits one level above the api/ path that ClientInstance uses. The
 * client has no AuthInterceptor, so token calls that AuthInterceptor makes do not pass back
 * through it.
 */
package services.auth;

import android.os.Environment;

import com.ihsanbal.logging.Level;
import com.ihsanbal.logging.LoggingInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.internal.platform.Platform;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AuthInstance {

    private static AuthService service;

    public static AuthService get() {
        if (service == null) {
            // 10 * 1024 * 1024 = 10,485,760 bytes, a 10 MiB cap for the response cache in the
            // download cache directory.
            int cacheSize = 10 * 1024 * 1024;
            Cache cache = new Cache(Environment.getDownloadCacheDirectory(), cacheSize);

            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            // The logger is built with loggable(false), so it prints nothing. The seven-minute
            // connect and read timeouts bound how long a blocking token call can wait.
            OkHttpClient httpClient = builder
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

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://service.example/WebAPI/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient)
                    .build();

            service = retrofit.create(AuthService.class);
        }

        return service;
    }
}
