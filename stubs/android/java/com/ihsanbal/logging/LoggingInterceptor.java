// Stand-in for com.ihsanbal.logging.LoggingInterceptor (LoggingInterceptor library, not served):
// an OkHttp interceptor that logs each call to the Android log when it is loggable, and passes the
// request and the response on unchanged (the body is only peeked at).
package com.ihsanbal.logging;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class LoggingInterceptor implements Interceptor {

    private static final String TAG = "LoggingI";

    private final boolean loggable;
    private final int priority;

    private LoggingInterceptor(Builder builder) {
        loggable = builder.loggable;
        priority = builder.priority;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (!loggable) return chain.proceed(request);

        Log.println(priority, TAG, "--> " + request.method() + " " + request.url() + "\n" + request.headers());
        long start = System.nanoTime();
        Response response = chain.proceed(request);
        long ms = (System.nanoTime() - start) / 1000000;
        Log.println(priority, TAG, "<-- " + response.code() + " " + response.message() + " " + request.url()
                + " (" + ms + " ms)\n" + response.headers() + "\n" + response.peekBody(64 * 1024).string());
        return response;
    }

    public static class Builder {

        private boolean loggable;
        private Level level = Level.BASIC;
        private int priority = Log.INFO;

        public Builder loggable(boolean loggable) {
            this.loggable = loggable;
            return this;
        }

        // BASIC, the only level, is what intercept logs.
        public Builder setLevel(Level level) {
            this.level = level;
            return this;
        }

        // An android.util.Log priority, e.g. okhttp3.internal.platform.Platform.INFO (4).
        public Builder log(int priority) {
            this.priority = priority;
            return this;
        }

        public LoggingInterceptor build() {
            return new LoggingInterceptor(this);
        }
    }
}
