/*
 * Sends a form-encoded POST of client_id and token to the revocation URI on a background thread,
 * then hands an empty result to the callback on the main thread. The response body is read and
 * discarded. An IOException is logged and also produces an empty result, so the callback receives
 * an empty result both when revocation succeeds and when the request fails with an IOException.
 */
package com.belsavik.mobilebenefits.network;

import android.net.Uri;
import android.os.AsyncTask;

import com.belsavik.mobilebenefits.Logger;
import com.belsavik.mobilebenefits.helper.Streams;
import com.belsavik.mobilebenefits.connection.HttpsConnector;
import com.belsavik.mobilebenefits.connection.UriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Task for revoking token
 */
public class TokenRevocationTask extends AsyncTask<Void, Void, TokenRevocationTask.TokenRevocationResult> {
    private TokenRevocationRequest request;
    private TokenRevocationCallback callback;

    public TokenRevocationTask(TokenRevocationRequest request, TokenRevocationCallback callback) {
        this.request = request;
        this.callback = callback;
    }

    @Override
    protected TokenRevocationResult doInBackground(Void... voids) {
        InputStream responseStream = null;
        try {
            HttpURLConnection connection = HttpsConnector.openConnection(request.uri);
            connection.setRequestMethod("POST");
            connection.setRequestProperty(
                    "Content-Type",
                    "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            // Request params
            Map<String, String> params = new HashMap<>();
            params.put("client_id", request.clientId);
            params.put("token", request.token);
            String postData = UriUtils.toQueryString(params);
            connection.setRequestProperty("Content-Length", String.valueOf(postData.length()));
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
            writer.write(postData);
            writer.flush();

            // A 2xx body comes from the input stream and any other from the error stream, so a
            // rejected revocation is read without throwing.
            if (connection.getResponseCode() >= 200 && connection.getResponseCode() < 300) {
                responseStream = connection.getInputStream();
            } else {
                responseStream = connection.getErrorStream();
            }
            // read the response; its content is not used
            TokenRevocationResult result = new TokenRevocationResult();
            // Draining the response here lets the finally block close a fully read stream.
            Streams.readString(responseStream);
            return result;
        } catch (IOException e) {
            Logger.info("TokenRevocationTask", "Failed to complete request", e);
            // ignore request errors
            return new TokenRevocationResult();
        } finally {
            Streams.closeQuietly(responseStream);
        }
    }

    @Override
    protected void onPostExecute(TokenRevocationResult result) {
        // callback must be non-null; AsyncTask runs this on the main thread.
        callback.onResult(result);
    }

    /**
     * The enclosing task reads these private fields directly, which Java allows for nested
     * classes.
     */
    public static class TokenRevocationRequest {
        private Uri uri;
        private String clientId;
        private String token;

        public TokenRevocationRequest(Uri uri, String clientId, String token) {
            this.uri = uri;
            this.clientId = clientId;
            this.token = token;
        }
    }

    /**
     * Carries no data; delivering it only signals completion.
     */
    public static class TokenRevocationResult {
    }

    public interface TokenRevocationCallback {
        void onResult(TokenRevocationResult result);
    }

}
