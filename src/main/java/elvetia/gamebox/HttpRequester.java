/*
 * Performs one HTTP GET or POST per call on HttpURLConnection, driven by ApiClient.RequestOptions.
 * openConnection applies timeouts, headers, method and SSL settings. post or get then sends the
 * request, optionally copies selected response headers, and readResponse decodes gzip or deflate
 * bodies into a String. The connection is disconnected in finally. IOExceptions are rethrown
 * unchanged, and other exceptions are wrapped in IOException.
 */
package elvetia.gamebox;

import android.content.Context;
import android.os.Build;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;

class HttpRequester {

    /**
     * Holds no state, so newInstance simply returns a fresh instance for each request.
     */
    private HttpRequester() {

    }

    /**
     * 新建
     */
    public static HttpRequester newInstance() {
        return new HttpRequester();
    }

    private HttpURLConnection openConnection(Context context, String reqUrl, boolean post,
                                             ApiClient.RequestOptions requestOptions) {
        HttpURLConnection conn;
        try {
            conn = NetworkUtils.openConnection(context, reqUrl);
            conn.setConnectTimeout(requestOptions.connectTimeout);
            conn.setReadTimeout(requestOptions.readTimeout);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // readResponse decodes both encodings advertised here.
            conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
            conn.setRequestProperty("Charset", requestOptions.charset);
            // Caller headers are added after the defaults. addRequestProperty appends values
            // rather than replacing them.
            if (requestOptions.headers != null) {
                addHeaders(conn, requestOptions.headers);
            }
            if (post) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
            } else {
                conn.setRequestMethod("GET");
            }
            // sslContext takes effect only on HTTPS connections and is ignored for plain HTTP.
            if (requestOptions.sslContext != null && conn instanceof HttpsURLConnection) {
                HttpsURLConnection https = (HttpsURLConnection) conn;
                https.setSSLSocketFactory(requestOptions.sslContext.getSocketFactory());
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
        return conn;
    }

    private void addHeaders(HttpURLConnection conn, HashMap<String, String> params) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            conn.addRequestProperty(entry.getKey(), entry.getValue());
        }
    }

    private void copyResponseHeaders(HttpURLConnection urlConnection, List<String> headerNames,
                                     HashMap<String, List<String>> responseHeaders) {
        // Clearing first drops entries left from an earlier request that reused the same map.
        responseHeaders.clear();
        Map<String, List<String>> conHeaders = urlConnection.getHeaderFields();
        if (conHeaders == null) {
            return;
        }
        for (String name : headerNames) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && name == null) {
                continue; //null string not supported on Android OS level < 3.0
            }
            List<String> values = conHeaders.get(name);
            // When ETag is missing or empty, values from Custom-ETag are stored under the name
            // "ETag".
            if ("ETag".equals(name)) {
                if (values == null || values.isEmpty()) {
                    // fall back to the Custom-ETag header
                    values = conHeaders.get("Custom-ETag");
                }
            }
            // Headers that are absent get no entry at all.
            if (values != null && !values.isEmpty()) {
                responseHeaders.put(name, values);
            }
        }
    }

    private String readResponse(HttpURLConnection urlConnection, boolean readErrorStream) {
        try {
            String result = null;
            String contentEncoding = urlConnection.getContentEncoding();
            InputStream stream = null;
            try {
                // getInputStream throws IOException on 4xx or 5xx statuses, and in that case the
                // error body is read instead. If there is no error body, the IOException below is
                // thrown.
                if (readErrorStream) {
                    try {
                        stream = urlConnection.getInputStream();
                    } catch (IOException ex) {
                        stream = urlConnection.getErrorStream();
                    }
                } else {
                    stream = urlConnection.getInputStream();
                }
            } catch (IllegalStateException ex) {
                // 当urlConnection没有response的时候instream会抛出IllegalStateException
            }
            InputStream instream = stream;
            if (instream != null) {
                if (contentEncoding != null && contentEncoding.contains("gzip")) {
                    instream = new GZIPInputStream(instream);
                } else if (contentEncoding != null && contentEncoding.contains("deflate")) {
                    instream = new InflaterInputStream(instream);
                }
                try {
                    byte[] data = StreamUtils.readStream(instream);
                    // Bytes are decoded with the platform default charset, not
                    // requestOptions.charset.
                    result = new String(data);
                } finally {
                    StreamCloser.closeQuietly(instream);
                }
            } else {
                throw new IOException("HttpURLConnection.getInputStream() returned null");
            }
            return result;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * POST请求，如果服务端请求失败，可能已经发送成功，不进行重试
     * @throws IOException
     */
    public String post(Context context, String reqUrl, byte[] data,
                       ApiClient.RequestOptions requestOptions) {
        HttpURLConnection urlConnection;
        // The header is added before openConnection so it is copied onto the connection; this also
        // changes the caller's headers map.
        if (requestOptions.gzipBody) {
            if (requestOptions.headers == null) {
                requestOptions.headers = new HashMap<>();
            }
            requestOptions.headers.put("Content-Encoding", "gzip");
        }
        urlConnection = openConnection(context, reqUrl, true, requestOptions);
        DataOutputStream outs = null;
        try {
            outs = new DataOutputStream(urlConnection.getOutputStream());
            if (requestOptions.gzipBody) {
                data = GzipUtils.gzipCompress(data);
            }
            outs.write(data);
            outs.flush();
            if (requestOptions.headerNames != null && requestOptions.responseHeaders != null) {
                copyResponseHeaders(urlConnection, requestOptions.headerNames,
                        requestOptions.responseHeaders);
            }
            // Unlike get, the status is not checked. Without readErrorStream, a 4xx or 5xx reply
            // makes getInputStream throw IOException.
            requestOptions.responseCode = urlConnection.getResponseCode();
            return readResponse(urlConnection, requestOptions.readErrorStream);
        } catch (IOException ex) {
            throw rethrow(ex);
        } catch (Exception ex) {
            throw rethrow(new IOException(ex));
        } finally {
            // The stream is closed and the connection released even when writing or reading fails.
            StreamCloser.closeQuietly(outs);
            urlConnection.disconnect();
        }
    }

    public String get(Context context, String reqUrl, ApiClient.RequestOptions requestOptions) {
        HttpURLConnection urlConnection = openConnection(context, reqUrl, false, requestOptions);
        try {
            urlConnection.connect();
            if (requestOptions.headerNames != null && requestOptions.responseHeaders != null) {
                copyResponseHeaders(urlConnection, requestOptions.headerNames,
                        requestOptions.responseHeaders);
            }
            int code = urlConnection.getResponseCode();
            // Only status 200 is read; every other code, 204 included, throws HttpStatusException,
            // which the IOException catch passes on unchanged.
            if (code == HttpURLConnection.HTTP_OK) {
                return readResponse(urlConnection, false);
            } else {
                throw new ApiClient.HttpStatusException(code);
            }
        } catch (IOException ex) {
            throw rethrow(ex);
        } catch (Exception ex) {
            throw rethrow(new IOException(ex));
        } finally {
            urlConnection.disconnect();
        }
    }

    /**
     * Rethrows any throwable, checked or not, without wrapping it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Same unchecked rethrow as in ApiClient, letting checked exceptions leave post and get
        // undeclared.
        throw (T) thrown;
    }
}
