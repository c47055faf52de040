/*
 * Runs each get or post on a new thread. The thread opens an HttpURLConnection to baseUrl plus the
 * path, writes the JSON body when there is one, and reads the body of a 2xx answer. It then posts
 * exactly one of onSuccess or onError to the main looper through mainHandler. Calls are
 * independent, so the answers of concurrent calls can arrive in any order.
 */
package it.near.sdk;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Small HTTP client for the SDK backend. Each call runs on its own background thread; its
 * callback is posted to the main looper.
 */
public class NearBackend {

  private final String baseUrl;
  /**
   * Created with the main looper, so callbacks run on the main thread whichever thread made the
   * call.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * @param baseUrl the backend's address, ending with '/'; paths are appended to it.
   */
  public NearBackend(String baseUrl) {
    // Paths are joined to this by plain concatenation, with no separator added.
    this.baseUrl = baseUrl;
  }

  public void get(String path, Callback callback) {
    call("GET", path, null, callback);
  }

  public void post(String path, String json, Callback callback) {
    call("POST", path, json, callback);
  }

  private void call(final String method, final String path, final String json, final Callback callback) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        String body = null;
        String error;
        try {
          HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
          connection.setRequestMethod(method);
          if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
          }
          // Integer division takes the status class: 204 gives 2 and succeeds, while 404 gives 4
          // and fails with HTTP 404.
          int code = connection.getResponseCode();
          // Any answer outside 2xx is an error, reported with its status.
          if (code / 100 == 2) {
            body = read(connection.getInputStream());
            error = null;
          } else {
            error = method + " " + path + ": HTTP " + code;
          }
          connection.disconnect();
        } catch (IOException e) {
          // A connection or read failure keeps body null and reports the exception's text.
          error = method + " " + path + ": " + e;
        }
        final String result = body;
        final String message = error;
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            if (message == null) callback.onSuccess(result);
            else callback.onError(message);
          }
        });
      }
    }).start();
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) != -1; ) {
      bytes.write(buffer, 0, n);
    }
    in.close();
    // Decoded as UTF-8 whatever charset the response declares.
    return bytes.toString("UTF-8");
  }

  public interface Callback {
    void onSuccess(String body);

    void onError(String message);
  }
}
