/*
 * Builds request URLs, optionally signs them, and sends GET or POST calls through HttpRequester.
 * In the signed path, buildSignedUrl appends auth_ver, appkey, a nonce, device parameters, dc, sc
 * and the caller's query. signUrl then sorts those parameters, hashes them with the secret and
 * appends the result as s. The static defaults set by setAppCredentials, setDc and setSc are
 * copied into each RequestOptions when it is constructed, so they must be set before options are
 * created. Checked exceptions from lower layers escape through rethrow without being declared or
 * wrapped.
 */
package elvetia.gamebox;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.yd.elvetia.gameboxlib.impl.net.ServerUrl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;

/**
 * API HTTP请求
 * 1. HTTP返回非200状态码时会抛出HttpStatusException异常
 * 2. 如果请求失败，会抛出IOException
 */
public class ApiClient {

    /**
     * These defaults are read by the RequestOptions field initializers at construction, and sign
     * reads defaultAppSecret at call time; changing them later does not affect existing options.
     */
    private static String defaultAppKey;
    private static String defaultAppSecret;
    private static String defaultDc;
    private static String defaultSc;

    /**
     * 发送签名POST信息
     */
    public static String postSigned(Context context, String reqUrl, byte[] data,
                                    RequestOptions requestOptions) {
        HttpRequester requester = HttpRequester.newInstance();
        String url;
        long millis = System.currentTimeMillis();
        String time = millis + "";
        // The signature covers only the millisecond timestamp string plus the default secret.
        String sign = sign(time);
        // Overwrites any query already set on the options.
        requestOptions.query = "time=" + time + "&sign=" + sign;
        // With options from defaultOptions (signed is false), the URL only gains
        // "?time=...&sign=...". With a fresh RequestOptions (signed is true), buildSignedUrl also
        // adds its auth parameters and the s signature around this query.
        url = buildUrl(context, reqUrl, requestOptions);
        return requester.post(context, url, data, requestOptions);
    }

    /**
     * 签名并发送POST请求
     */
    public static String postString(Context context, String reqUrl, String postData) throws UnsupportedEncodingException {
        RequestOptions options = new RequestOptions();
        // Naming the charset here is what can throw the declared UnsupportedEncodingException.
        byte[] requestBody = postData.getBytes("UTF-8");
        return postSigned(context, reqUrl, requestBody, options);
    }

    public static String post(Context context, String reqUrl, byte[] data) {
        return postSigned(context, reqUrl, data, new RequestOptions());
    }

    /**
     * 用于指定Content-Type
     */
    public static String postWithContentType(Context context, String reqUrl, String postData, String contentType) {
        // Uses unsigned default options, so the request carries the appKey header, 240 s timeouts
        // and only the time/sign query.
        try {
            RequestOptions requestOptions = defaultOptions();
            if (requestOptions.headers == null) {
                requestOptions.headers = new HashMap<>();
            }
            requestOptions.headers.put("Content-Type", contentType);
            byte[] requestBody = postData.getBytes("UTF-8");
            return postSigned(context, reqUrl, requestBody, requestOptions);
        } catch (Throwable t) {
            // Passes checked exceptions such as UnsupportedEncodingException out unchanged,
            // without declaring them.
            throw rethrow(t);
        }
    }

    public static String request(Context context, String reqUrl, RequestOptions requestOptions) {
        String url = buildUrl(context, reqUrl, requestOptions);
        HttpRequester requester = HttpRequester.newInstance();
        // HttpRequester.get throws ApiClient.HttpStatusException for any status other than 200.
        return requester.get(context, url, requestOptions);
    }

    public static String getWithQuery(Context context, String reqUrl, String query) {
        // A fresh RequestOptions is signed by default, so this GET goes through buildSignedUrl.
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.query = query;
        return request(context, reqUrl, requestOptions);
    }

    public static String getSigned(Context context, String reqUrl, String query, Map<String, Object> params) {
        String url = reqUrl;
        // These options are unsigned, so the URL only gets the query plus the time and sign
        // appended below.
        RequestOptions requestOptions = defaultOptions();
        requestOptions.query = query;
        if (params != null) {
            long millis = System.currentTimeMillis();
            String time = millis + "";
            // Mutates the caller's map, which therefore must be writable. The time value is part
            // of the signed values.
            params.put("time", time);
            String concatParams = concatSortedValues(params);
            // Example: params {b:"2", a:"1"} plus time "1700" sort to a, b, time and give
            // "121700", which is then signed as digest("121700" + secret).
            String sign = sign(concatParams);
            requestOptions.query += "&time=" + time + "&sign=" + sign;
        }
        return request(context, url, requestOptions);
    }

    /**
     * Joins the map's values in ascending key order with no keys or separators. Empty values are
     * skipped, an empty map returns "", and a null value throws NullPointerException from
     * toString().
     */
    private static String concatSortedValues(Map<String, Object> params) {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            keys.add(entry.getKey());
        }
        if (keys.size() == 0) {
            return  "";
        }
        Collections.sort(keys);
        StringBuffer stringBuffer = new StringBuffer("");
        for (String key : keys) {
            final String value = params.get(key).toString();
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            stringBuffer.append(value);
        }
        return stringBuffer.toString();
    }

    public static RequestOptions defaultOptions() {
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.signed = false;
        requestOptions.headers = new HashMap<>();
        requestOptions.headers.put("appKey", ServerUrl.HTTP_API_APPKEY);
        // Both timeouts are 240000 ms, which is 4 minutes.
        requestOptions.connectTimeout = 240000;
        requestOptions.readTimeout = 240000;
        return requestOptions;
    }

    /**
     * 在初始化URL中：auth_ver=2&appkey=KEY&nonce=$nonce
     *
     */
    public static String buildSignedUrl(Context context, String url, String query, String appKey, String appSecret,
                                        String dc, String sc) {
        // The current time in milliseconds serves as the nonce, so two URLs built in the same
        // millisecond share it.
        final long nonce = System.currentTimeMillis();
        final StringBuilder encodedData = new StringBuilder();
        encodedData.append(url);
        // Chooses the separator: "h/p" becomes "h/p?auth_ver=2", "h/p?" is left as is, and
        // "h/p?x=1" becomes "h/p?x=1&auth_ver=2".
        if (!url.contains("?")) {
            encodedData.append('?');
        } else if (!url.endsWith("?")) {
            encodedData.append("&");
        }
        encodedData.append("auth_ver=2");
        encodedData.append("&appkey=").append(appKey != null ? appKey : ServerUrl.HTTP_API_APPKEY);
        encodedData.append("&nonce=").append(nonce);
        String deviceId;
        // Whatever the device parameter string holds is appended verbatim after "&", not encoded.
        deviceId = DeviceInfo2.getDeviceParams(context);
        if (!TextUtils.isEmpty(deviceId)) {
            encodedData.append("&").append(deviceId);
        }
        String encodedPair;
        // dc is always present, falling back to "unknown"; sc is added only when non-empty.
        encodedPair = urlEncodePair("dc", dc != null ? dc : "unknown");
        if (!TextUtils.isEmpty(encodedPair)) {
            encodedData.append("&").append(encodedPair);
        }
        if (!TextUtils.isEmpty(sc)) {
            encodedPair = urlEncodePair("sc", sc);
            if (!TextUtils.isEmpty(encodedPair)) {
                encodedData.append("&").append(encodedPair);
            }
        }
        if (!TextUtils.isEmpty(query)) {
            // The caller's query is appended as given and is expected to be URL-encoded already.
            encodedData.append("&").append(query);
        }
        // The signed data includes every parameter in the URL, including any query already present
        // in the original url.
        final String dataToSign = encodedData.toString();
        final String signature = signUrl(dataToSign, appSecret != null ?
                appSecret : ServerUrl.HTTP_API_APPSECRET);
        // s is appended after signing, so it is not part of its own input.
        encodedData.append("&s=").append(signature);
        return encodedData.toString(); // is final URL to request
    }

    /**
     * Uses the same separator rule as buildSignedUrl; a null or empty query returns the url
     * unchanged.
     */
    private static String appendQuery(String url, String query) {
        if (TextUtils.isEmpty(query)) {
            return url;
        }
        final StringBuilder encodedData = new StringBuilder();
        encodedData.append(url);
        if (!url.contains("?")) {
            encodedData.append('?');
        } else if (!url.endsWith("?")) {
            encodedData.append("&");
        }
        encodedData.append(query);
        return encodedData.toString(); // is final URL to request
    }

    private static String buildUrl(Context context, String reqUrl, RequestOptions requestOptions) {
        String url;
        if (requestOptions.signed) {
            url = buildSignedUrl(context, reqUrl, requestOptions.query, requestOptions.appKey,
                    requestOptions.appSecret, requestOptions.dc, requestOptions.sc);
        } else {
            url = appendQuery(reqUrl, requestOptions.query);
        }
        return url;
    }

    /**
     * Returns "" if encoding fails, and callers then skip the pair. UTF-8 is a charset every Java
     * platform must support.
     */
    public static String urlEncodePair(String key, String value) {
        try {
            return URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // fall through to an empty pair
        }
        return "";
    }

    /**
     * 集合值排好再签名
     */
    private static String signUrl(String url, String appSecret) {
        List<Pair<String, String>> nvps;
        String result;
        try {
            try {
                final URI uri = new URI(url);
                // A malformed URL becomes an IOException and leaves through rethrow.
                nvps = UrlParamParser.parseQuery(uri, "UTF-8");
            } catch (URISyntaxException ex) {
                throw new IOException("failed to parse url: " + url);
            }
            // The TreeMap sorts keys naturally; for a duplicate key only the last value survives.
            TreeMap<String, String> sortParams = new TreeMap<>();
            for (Pair<String, String> param : nvps) {
                sortParams.put(param.first, param.second);
            }
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : sortParams.entrySet()) {
                sb.append(entry.getKey());
                // Empty values are signed as "-".
                String value = TextUtils.isEmpty(entry.getValue()) ? "-" : entry.getValue();
                sb.append(value);
            }
            sb.append(appSecret);
            result = HashUtils.digest(sb.toString(), false);
        } catch (Throwable t) {
            throw rethrow(t);
        }
        return result;
    }

    /**
     * Sign a string
     */
    public static String sign(String s) {
        // If no credentials were set, string concatenation signs s + "null".
        return signWith(s, defaultAppSecret);
    }

    /**
     * Sign a string with the given secret
     */
    public static String signWith(String s, String secret) {
        // Appends the secret directly to the input, with no separator, before hashing.
        return HashUtils.digest(s + secret, true);
    }

    /**
     * 设置AppKey 和 AppSecret
     */
    public static void setAppCredentials(String appKey, String appSecret) {
        defaultAppKey = appKey;
        defaultAppSecret = appSecret;
    }

    public static void setDc(String dc) {
        defaultDc = dc;
    }

    public static void setSc(String sc) {
        defaultSc = sc;
    }

    /**
     * Rethrows any throwable, checked or not, without wrapping it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call site, so checked exceptions escape
        // undeclared. The RuntimeException return type lets callers write "throw rethrow(t)" so
        // the compiler sees the path end.
        throw (T) thrown;
    }

    /**
     * Being an IOException, it passes unwrapped through HttpRequester's IOException handlers.
     */
    public static class HttpStatusException extends IOException {

        public HttpStatusException(int statusCode) {
            super("Http status exception-" + statusCode);
        }
    }

    /**
     * Per-request settings and result holder. Its credential fields snapshot the static defaults
     * at the moment of construction.
     */
    public static class RequestOptions {
        public String appKey = defaultAppKey;
        public String appSecret = defaultAppSecret;
        public String dc = defaultDc;
        public String sc = defaultSc;

        public String charset = "UTF-8";
        public String query;
        public HashMap<String, String> headers;
        /** ssl上下文环境，在需要SSL证书校验的情况下设置 **/
        public SSLContext sslContext;
        /** 是否要用gzip压缩 . 默认不压缩*/
        public boolean gzipBody = false;
        /** 是否读错误流 . 默认不读*/
        public boolean readErrorStream = false;
        /**
         * Signed by default: buildUrl routes through buildSignedUrl unless this is cleared, as
         * defaultOptions does.
         */
        public boolean signed = true;
        public int connectTimeout = 20 * 1000;
        /**
         * A read timeout of 0 means HttpURLConnection waits indefinitely.
         */
        public int readTimeout = 0;
        /**
         * Headers are copied into responseHeaders only when both this list and that map are
         * non-null.
         */
        public List<String> headerNames;
        public HashMap<String, List<String>> responseHeaders;

        /**
         * 上次请求返回的HTTP状态码.
         */
        public int responseCode;
    }
}
