/*
 * Signs XunFei requests with HMAC-SHA256 in two ways. signUrl puts authorization, date and host
 * into the query string; the chat socket and the long-text synthesis calls use it. signPost puts
 * host, date, digest and authorization into headers, with a SHA-256 digest of the body. Both sign
 * the same text, built by authorization: a host line, a date line and a request line, plus a
 * digest line for signPost, keyed with the API secret. Each signature carries the current UTC
 * time, and the receiver checks it against the date sent with it.
 */
package site.obvoro.openai.util;

import java.io.IOException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.ByteString;

/**
 * Base64 与讯飞接口的 HMAC-SHA256 鉴权签名
 */
public class CryptUtil {
    /**
     * Locale.US gives English day and month names whatever the default locale is.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    public static String base64Encode(String text) {
        return ByteString.encodeUtf8(text).base64();
    }

    /**
     * URL 鉴权: authorization、date、host 作为查询参数
     */
    public static HttpUrl signUrl(String url, String method, String apiKey, String apiSecret) {
        HttpUrl httpUrl = HttpUrl.get(url.replaceFirst("^ws", "http"));
        String date = now();
        String auth = authorization(apiKey, apiSecret, httpUrl, method, date, null);
        // The signature is made before these parameters are added, so it covers only the path.
        // addQueryParameter percent-encodes the spaces and commas in date and authorization.
        return httpUrl.newBuilder()
                .addQueryParameter("authorization", base64Encode(auth))
                .addQueryParameter("date", date)
                .addQueryParameter("host", httpUrl.host())
                .build();
    }

    /**
     * Header 鉴权的 POST: host、date、digest、authorization 作为请求头
     */
    public static Request signPost(String url, RequestBody body, String apiKey, String apiSecret) throws IOException {
        HttpUrl httpUrl = HttpUrl.get(url);
        Buffer buffer = new Buffer();
        // The body is written out here once for the digest, so it must be writable again when the
        // request is sent.
        body.writeTo(buffer);
        String digest = "SHA-256=" + buffer.sha256().base64();
        String date = now();
        // host is set explicitly so the Host header matches the signed host even after an
        // interceptor points the URL elsewhere, as the tests do; OkHttp adds its own Host header
        // only when none is set.
        return new Request.Builder().url(httpUrl).post(body)
                .header("host", httpUrl.host())
                .header("date", date)
                .header("digest", digest)
                .header("authorization", authorization(apiKey, apiSecret, httpUrl, "POST", date, digest))
                .build();
    }

    private static String authorization(String apiKey, String apiSecret, HttpUrl url, String method, String date, String digest) {
        // encodedPath leaves out the query, so the request line reads, e.g., POST
        // /v1/private/dts_create HTTP/1.1; the lines are joined by newlines with no trailing
        // newline.
        String text = "host: " + url.host() + "\ndate: " + date + "\n" + method + " " + url.encodedPath() + " HTTP/1.1"
                + (digest == null ? "" : "\ndigest: " + digest);
        String signature = ByteString.encodeUtf8(text).hmacSha256(ByteString.encodeUtf8(apiSecret)).base64();
        // headers lists the signed lines in order, host date request-line, with digest added only
        // when a digest was signed.
        return String.format("api_key=\"%s\", algorithm=\"hmac-sha256\", headers=\"host date request-line%s\", signature=\"%s\"",
                apiKey, digest == null ? "" : " digest", signature);
    }

    private static String now() {
        return DATE.format(ZonedDateTime.now(ZoneOffset.UTC));
    }
}
