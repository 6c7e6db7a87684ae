/*
 * Replacement for the Kalle HTTP client, which no registry serves: only the calls the apps make.
 * perform() sends a real HTTP POST on a worker thread and answers on the main thread.
 */
package com.yanzhenjie.kalle;

import android.os.Handler;
import android.os.Looper;

import com.yanzhenjie.kalle.simple.SimpleCallback;
import com.yanzhenjie.kalle.simple.SimpleResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Kalle {

    public static Post post(String url) {
        return new Post(url);
    }

    public static class Post {
        private final String url;
        private JsonBody body;

        Post(String url) {
            this.url = url;
        }

        public Post body(JsonBody body) {
            this.body = body;
            return this;
        }

        public void perform(final SimpleCallback<String> callback) {
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final SimpleResponse<String, String> response = execute();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(response);
                        }
                    });
                }
            }).start();
        }

        private SimpleResponse<String, String> execute() {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body == null ? new byte[0] : body.json.getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                if (code / 100 == 2)
                    try (InputStream in = connection.getInputStream()) {
                        return new SimpleResponse<>(new String(in.readAllBytes(), StandardCharsets.UTF_8), null);
                    }
                return new SimpleResponse<>(null, code + " " + connection.getResponseMessage());
            } catch (IOException e) {
                // A failed connection becomes a failed response here, whereas Kalle reports
                // exceptions through the callback's onException.
                return new SimpleResponse<>(null, e.toString());
            }
        }
    }
}
