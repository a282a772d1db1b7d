/*
 * Runs one HTTPS request per instance on an AsyncTask. The static helpers (get, post and upload
 * variants) build a task, store the URL, method and body through startGet or startPost, and then
 * call execute. In doInBackground the URL can be checked against the allowed list; performRequest
 * then builds the connection with auth headers, writes any body with progress reporting, reads the
 * response, and lets parseResponse fill a ResultHolder according to the response type.
 * onPostExecute hands the holder to the callback on the main thread. It skips the call when an
 * Activity or Fragment callback has been collected or is finishing.
 */
package com.belsavik.mobilebenefits.network;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import com.squareup.moshi.Moshi;

import com.belsavik.mobilebenefits.LocationConfig;
import com.belsavik.mobilebenefits.Logger;
import com.belsavik.mobilebenefits.MobileBenefits;
import com.belsavik.mobilebenefits.StringHolder;
import com.belsavik.mobilebenefits.credential.CredentialType;
import com.belsavik.mobilebenefits.credential.Credentials;
import com.belsavik.mobilebenefits.helper.FileMimeType;
import com.belsavik.mobilebenefits.helper.Streams;
import com.belsavik.mobilebenefits.connection.HttpsConnector;
import com.belsavik.mobilebenefits.headers.AuthHeaders;
import com.belsavik.mobilebenefits.support.AuthTypeHelper;
import com.belsavik.mobilebenefits.support.IdpRegistry;
import com.belsavik.mobilebenefits.support.ServiceType;
import com.belsavik.mobilebenefits.support.ServiceUris;
import com.belsavik.mobilebenefits.webservice.datacontract.StrictJsonAdapter;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.fault.Faultable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import javax.net.ssl.HttpsURLConnection;

/**
 * Use to make web service calls
 *
 * @param <T> the response data container type for Success,
 *            where Failure handled by ConsumerLoginResult
 * @param <P> any POST request body class
 */
public class RestRequestTask<T, P> extends AsyncTask<String, String, ResultHolder<T>> {
    /**
     * Built once per task and used both for normal response parsing and for the fallback
     * ConsumerLoginResult parse.
     */
    private final Moshi moshi;
    private final Class<T> responseClass;
    private final Credentials credentials;
    /**
     * When true, doInBackground sends the request only if the URL starts with an allowed URI, and
     * it makes sure the returned result has a loginResult.
     */
    private final boolean checkAllowList;
    /**
     * Sends the RSA fingerprint header even when the URL is not classified as the IdP service.
     */
    private final boolean forceIdp;
    /**
     * Sent as the lh1-pin header when non-null; only getWithPin supplies one, and every POST path
     * passes null.
     */
    private final String pin;
    private final ResultCallback<T> callback;
    /**
     * Holds an Activity or Fragment callback weakly, so a pending request does not keep it alive;
     * at most one of callback and weakCallback is non-null.
     */
    private final WeakReference<ResultCallback<T>> weakCallback;
    /**
     * Set by startGet or startPost just before execute and read afterwards on the background
     * thread.
     */
    private String url;
    private String httpMethod;
    private P requestBody;
    private Class<P> bodyClass;
    /**
     * Set only by startPost; performRequest writes a body only when it is non-null, so GET
     * requests never send one.
     */
    private String bodyContentType;
    /**
     * Receives upload percentages from writeBody through UploadProgressForwarder, on the
     * background thread rather than the main thread.
     */
    private ProgressListener progressListener;

    /**
     * @param responseClass expected java class for the web service response object
     * @param callback      handler/callback for receiving the results where the callback is
     *                      allowed to be null depending on the route of the execute flow
     *                      must not many any assumption on the lifecycle state of the context
     *                      Callback's handlers will only be run if the lifecycle of the context
     *                      object passed is still running.  This lifecycle awareness only works
     *                      for Activity and Fragment, with all other cases requiring a unique
     *                      solution.
     */
    private RestRequestTask(Class<T> responseClass, ResultCallback<T> callback, Credentials credentials,
                            boolean checkAllowList, boolean forceIdp, String pin) {
        // StrictJsonAdapter's factory is added before the Kotlin reflection factory, so Moshi
        // consults it first for each type.
        Moshi.Builder builder = new Moshi.Builder();
        builder.add(StrictJsonAdapter.FACTORY);
        builder.add(new com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory());
        moshi = builder.build();
        this.responseClass = responseClass;
        this.credentials = credentials;
        this.checkAllowList = checkAllowList;
        this.forceIdp = forceIdp;
        this.pin = pin;

        // Lifecycle-bound callbacks go into the weak reference; any other callback is held
        // strongly, so it cannot be collected before the result arrives.
        if (callback instanceof Activity || callback instanceof Fragment) {
            this.callback = null;
            weakCallback = new WeakReference<>(callback);
        } else {
            this.callback = callback;
            weakCallback = null;
        }
    }

    /**
     * Sets headers in a fixed order: common headers, the method, one credential header chosen by
     * credentials.type, the optional PIN, the optional RSA fingerprint, then Accept. A credential
     * type not listed below adds no auth header.
     */
    private HttpsURLConnection buildConnection() throws IOException {
        HttpsURLConnection con = HttpsConnector.openConnection(url);
        HttpsConnector.applyHeaders(con, MobileBenefits.getAppContext());
        con.setRequestMethod(httpMethod);
        if (credentials != null) {
            if (credentials.type == CredentialType.UsernamePassword) {
                String basicAuth = AuthHeaders.basicAuth(credentials.username, credentials.password);
                con.setRequestProperty("Authorization", basicAuth);
            } else if (credentials.type == CredentialType.TicketPin) {
                String encoded = AuthHeaders.ticketAuth(credentials.ticket, credentials.pin);
                con.setRequestProperty("lh1-mobile-credentials", encoded);
            } else if (credentials.type == CredentialType.IdpToken ||
                    credentials.type == CredentialType.AccessToken ||
                    credentials.type == CredentialType.IdpAccessToken ||
                    credentials.type == CredentialType.IdpFingerprintToken ||
                    credentials.type == CredentialType.AppAuthAccessToken) {
                String bearerAuth = AuthHeaders.bearerAuth(credentials.token);
                con.setRequestProperty("Authorization", bearerAuth);
            }
        }
        if (pin != null)
            con.setRequestProperty("lh1-pin", pin);

        // The fingerprint is sent only when RSA IdP is active and the URL resolves to the IdP
        // service or forceIdp is set; a null tracking result adds no header.
        String trackingResult = null;
        if(AuthTypeHelper.getInstance().isRsaIdp() &&
                (ServiceUris.getInstance().getServiceType(url) == ServiceType.IdpService || forceIdp))
            trackingResult = LocationConfig.getInstance().getTrackingResult();

        if (trackingResult != null)
            con.setRequestProperty("RsaFingerprint", AuthHeaders.base64Encode(trackingResult));

        con.setRequestProperty("Accept", "application/json");
        return con;
    }

    private void parseResponse(ResultHolder<T> result, byte[] body) throws IOException {
        if (responseClass.isAssignableFrom(Screen.class) ||
                responseClass.isAssignableFrom(ScreenList.class) ||
                responseClass.isAssignableFrom(ConsumerLoginResult.class) ||
                responseClass.isAssignableFrom(StringHolder.class) ||
                responseClass.getAnnotation(Faultable.class) != null) {
            // new String(body) decodes with the platform default charset, which is UTF-8 on
            // Android.
            String stringBody = new String(body);
            try {
                if (responseClass.isAssignableFrom(StringHolder.class)) {
                    // parseAccessToken returns null when Moshi throws an IOException, and that
                    // null sets result.error instead of data.
                    StringHolder accessToken = parseAccessToken(stringBody);
                    if (accessToken == null)
                        result.error = new Exception("Access Token Server Error");
                    else
                        result.data = (T) accessToken;
                } else
                    result.data = moshi.adapter(responseClass)
                            .failOnUnknown()
                            .fromJson(stringBody);
                // Only ConsumerLoginResult responses continue; the other types in this branch
                // leave loginResult null, so doInBackground judges them by data and error.
                if (!responseClass.isAssignableFrom(ConsumerLoginResult.class))
                    return;

                // The parsed data also serves as the login result, and a non-null IdP access token
                // updates the IdP registry's endpoint.
                ConsumerLoginResult loginResult = (ConsumerLoginResult) result.data;
                result.loginResult = loginResult;

                if (result.loginResult.idpAccessToken != null)
                    IdpRegistry.getInstance().setIdpEndpointByAccessToken(loginResult.idpAccessToken);

            } catch (Exception ex) {
                // Any failure above, including a rejected unknown field, is retried as a plain
                // ConsumerLoginResult parse, so a server fault body still yields a loginResult. If
                // this parse throws too, the exception leaves parseResponse and performRequest
                // stores it in result.error.
                Logger.warn("Web Request", "RestClient", ex);
                result.loginResult = moshi.adapter(ConsumerLoginResult.class).fromJson(stringBody);
            }
        } else if (responseClass.isAssignableFrom(byte[].class)) { // raw bytes returned as byte[]
            // The unchecked cast holds because responseClass accepts byte[] on this path.
            result.data = (T) body;
        } else { // otherwise, assume Success for the HTTP call
            result.data = moshi.adapter(responseClass).fromJson(new String(body));
            // The server gives these types no status, so a success login result is attached; with
            // the allow list checked, this makes doInBackground return the result unchanged.
            result.loginResult = new ConsumerLoginResult(true, "");
            result.loginResult.setStatus("Success");
        }
    }

    /**
     * AsyncTask.execute must be called on the main thread, so every static helper that reaches
     * here must be too.
     */
    private void startGet(String url) {
        this.url = url;
        this.httpMethod = "GET";

        execute();
    }

    /**
     * Unauthenticated GET without a PIN; every GET variant ends in getWithPin.
     */
    public static <T> void get(String url, Class<T> responseClass, boolean checkAllowList, ResultCallback<T> callback) {
        getWithCredentials(url, responseClass, checkAllowList, callback, null);
    }

    public static <T> void getWithCredentials(String url, Class<T> responseClass, boolean checkAllowList,
                                              ResultCallback<T> callback, Credentials credentials) {
        getWithPin(url, responseClass, checkAllowList, callback, null, credentials);
    }

    private static <T> void getWithPin(String url, Class<T> responseClass, boolean checkAllowList,
                                       ResultCallback<T> callback, String pin, Credentials credentials) {
        // P is byte[] only to satisfy the generic signature; bodyContentType stays null, so no
        // body is written.
        RestRequestTask<T, byte[]> task = new RestRequestTask<>(responseClass, callback, credentials, checkAllowList, false, pin);
        task.startGet(url);
    }

    /**
     * Sends a zero-length JSON body, which still writes Content-Type and a Content-Length of 0.
     */
    public static <T> void postEmpty(String url, Class<T> responseClass, boolean checkAllowList, boolean forceIdp,
                                     ResultCallback<T> callback, Credentials credentials) {
        executeRequest(url, new byte[0], byte[].class, "application/json",
                responseClass, checkAllowList, forceIdp, callback, null, credentials);
    }

    public static <T> void uploadFile(String url, File file, Class<T> responseClass, boolean checkAllowList,
                                      ResultCallback<T> callback, ProgressListener listener, Credentials credentials) {
        // Falls back to image/jpeg when no MIME type is found, because a non-null content type
        // both triggers the body write and becomes the Content-Type header.
        String fileMimeType = FileMimeType.getMimeType(file);
        if (fileMimeType == null || fileMimeType.isEmpty())
            fileMimeType = ("image/jpeg"); // do not pass null
        executeRequest(url, file, File.class, fileMimeType, responseClass, checkAllowList,
                false, callback, listener, credentials);
    }

    /**
     * Common path for every POST variant; the PIN is fixed at null here.
     */
    private static <T, P> void executeRequest(String url, P requestBody, Class<P> bodyClass, String contentType,
                                              Class<T> responseClass, boolean checkAllowList, boolean forceIdp,
                                              ResultCallback<T> callback, ProgressListener listener, Credentials credentials) {
        RestRequestTask<T, P> task = new RestRequestTask<T, P>(responseClass, callback, credentials,
                checkAllowList, forceIdp, null);
        task.startPost(url, requestBody, bodyClass, contentType, listener);
    }

    private void startPost(String url, P requestBody, Class<P> bodyClass, String contentType, ProgressListener listener) {
        this.url = url;
        this.httpMethod = "POST";
        this.requestBody = requestBody;
        this.bodyClass = bodyClass;
        this.bodyContentType = contentType;
        this.progressListener = listener;

        execute();
    }

    public static <T> void postBytes(String url, byte[] body, Class<T> responseClass, boolean checkAllowList,
                                     ResultCallback<T> callback) {
        postBytesWithCredentials(url, body, responseClass, checkAllowList, callback, null);
    }

    public static <T> void postBytesWithCredentials(String url, byte[] body, Class<T> responseClass, boolean checkAllowList,
                                                    ResultCallback<T> callback, Credentials credentials) {
        executeRequest(url, body, byte[].class, "application/json",
                responseClass, checkAllowList, false, callback, null, credentials);
    }

    public static <T> void postBytesWithOptions(String url, byte[] body, Class<T> responseClass, boolean checkAllowList,
                                                boolean forceIdp, ResultCallback<T> callback, Credentials credentials) {
        executeRequest(url, body, byte[].class, "application/json",
                responseClass, checkAllowList, forceIdp, callback, null, credentials);
    }

    /**
     * Sets Content-Length from the array length or the file channel size before opening the output
     * stream, then writes through a CountingOutputStream so each write reports progress. A byte
     * array goes out in one write and reports once, for example 100 for 4096 bytes, or 0 for an
     * empty array.
     */
    private void writeBody(HttpsURLConnection conn) throws IOException {
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", bodyContentType);
        CountingOutputStream cos;

        if (bodyClass.isAssignableFrom(byte[].class)) {
            byte[] buf = (byte[]) requestBody;
            long totalBytes = buf.length;
            conn.setRequestProperty("Content-Length", String.valueOf(totalBytes));
            ByteCountListener listener = new UploadProgressForwarder(progressListener, totalBytes);
            cos = new CountingOutputStream(conn.getOutputStream(), listener);
            cos.write(buf);
        } else if (bodyClass.isAssignableFrom(File.class)) {
            FileInputStream fileInputStream = new FileInputStream((File) requestBody);
            long totalBytes = fileInputStream.getChannel().size();
            conn.setRequestProperty("Content-Length", String.valueOf(totalBytes));
            ByteCountListener listener = new UploadProgressForwarder(progressListener, totalBytes);
            cos = new CountingOutputStream(conn.getOutputStream(), listener);
            Streams.copy(fileInputStream, cos);
            fileInputStream.close();
        } else {
            // Only byte[] and File bodies are handled; this exception is caught in performRequest
            // and becomes result.error.
            throw new UnsupportedOperationException("Type not supported for message entity of POST method request.");
        }
        cos.flush();
    }

    private StringHolder parseAccessToken(String body) {
        try {
            return new StringHolder(moshi.adapter(String.class)
                    .fromJson(body));
        } catch (IOException e) {
            Logger.warn("Web Request", "Cannot parse AccessTokenResult", e);
        }
        return null;
    }

    /**
     * Any Exception from connecting, writing, reading or parsing is logged and stored in
     * result.error, while fields set before the failure stay filled.
     */
    private ResultHolder<T> performRequest() {
        ResultHolder<T> result = new ResultHolder<>();
        try {
            Logger.info("Web Request", "RequestTask, %s, %s", httpMethod, url);
            HttpsURLConnection con = buildConnection();
            if (bodyContentType != null)
                writeBody(con);

            // A 500 response is read from the error stream so its fault body can still be parsed;
            // any other 4xx or 5xx code makes getInputStream throw, which ends in result.error.
            InputStream is = con.getResponseCode() == 500
                    ? con.getErrorStream()
                    : con.getInputStream();

            byte[] response = Streams.readBytes(is);

            // contentType stays null when the response has no Content-Type header.
            String headerContentType = con.getHeaderField("Content-Type");
            if (headerContentType != null)
                result.contentType = headerContentType;

            parseResponse(result, response);
        } catch (Exception e) {
            Logger.warn("Web Request", "RequestTask", e);
            result.error = e;
        }
        return result;
    }

    public static <T> void postEmptyBody(String url, Class<T> responseClass, boolean checkAllowList, ResultCallback<T> callback, Credentials credentials) {
        executeRequest(url, new byte[0], byte[].class, "application/json",
                responseClass, checkAllowList, false, callback, null, credentials);
    }

    public static <T> void getWithPinPublic(String url, Class<T> responseClass, boolean checkAllowList,
                                            ResultCallback<T> callback, String pin, Credentials credentials) {
        getWithPin(url, responseClass, checkAllowList, callback, pin, credentials);
    }

    /**
     * Matches by string prefix against each allowed URI; a null url or an empty allowed list never
     * matches.
     */
    private boolean matchesAllowedUri() {
        boolean match = false;
        for (Uri uri : ServiceUris.getInstance().getAllowedUris()) {
            if (url != null && url.startsWith(uri.toString())) {
                match = true;
                break;
            }
        }
        return match;
    }

    @Override
    protected ResultHolder<T> doInBackground(String... params) {
        ResultHolder<T> result;
        if (checkAllowList) {
            if (matchesAllowedUri()) {
                result = performRequest();
                if (result.loginResult != null)
                    return result;
                if (result.error == null && result.data != null) {
                    result.setSuccess();
                    return result;
                }
            } else {
                result = new ResultHolder<>();
            }
            result.setGenericError();
        } else
            result = performRequest();
        return result;
    }

    @Override
    protected void onPostExecute(ResultHolder<T> result) {
        super.onPostExecute(result);
        // A collected Activity or Fragment gives null here, and the result is dropped.
        ResultCallback<T> c = weakCallback != null ? weakCallback.get() : callback;

        // only deliver while an Activity or Fragment callback is still running
        boolean deliverResult = false;
        if (c != null) {
            deliverResult = true;
            if (c instanceof Activity) {
                // An Activity must not be finishing, and a Fragment needs an attached activity
                // that is not finishing; any other non-null callback always receives the result.
                deliverResult &= !((Activity) c).isFinishing();
            } else if (c instanceof Fragment) {
                Activity activity = ((Fragment) c).getActivity();
                deliverResult &= activity != null && !activity.isFinishing();
            }
        }
        if (!deliverResult)
            return;

        c.onCallback(result);
    }

    /**
     * Turns cumulative byte counts into a percentage with integer division, for example 2500 of
     * 10000 bytes gives 25 and 999 of 1000 gives 99; a zero total reports 0, and a null
     * ProgressListener turns it into a no-op.
     */
    private class UploadProgressForwarder implements ByteCountListener {

        private ProgressListener listener;
        private long total;

        UploadProgressForwarder(ProgressListener listener, long total) {
            this.listener = listener;
            this.total = total;
        }

        @Override
        public void onBytesWritten(long bytes) {
            if (listener != null) {
                int percent = 0 < total ? (int) ((bytes * 100) / total) : 0;
                listener.onProgress(percent);
            }
        }
    }
}
