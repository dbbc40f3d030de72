/*
 * Fetches a URL with a blocking HTTP GET through a new OkHttp client per call and returns the
 * response body as text. Connect, write and read timeouts all use the same value in milliseconds.
 */
package net.lanrarex.mmremotefree.models;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WebHelper {

    public static String get(String url) throws IOException {
        // Defaults to a 10000 millisecond timeout.
        return get(url, 10000);
    }

    public static String get(String url, int timeOut) throws IOException {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeOut, TimeUnit.MILLISECONDS)
                .writeTimeout(timeOut, TimeUnit.MILLISECONDS)
                .readTimeout(timeOut, TimeUnit.MILLISECONDS)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .build();

        // Try-with-resources closes the response after the body is read.
        try(Response response = client.newCall(request).execute()) {
            return response.body().string();
        }catch(SocketTimeoutException e){
            FirebaseCrashlytics.getInstance().recordException(e);
            // A timeout is recorded with Crashlytics and returned as the literal "<timeout>";
            // other IOExceptions reach the caller.
            return "<timeout>";
        }
    }
}
