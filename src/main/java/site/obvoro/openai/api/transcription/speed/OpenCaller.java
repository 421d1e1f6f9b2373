/*
 * Makes the signed JSON calls of speed transcription: create starts a task and query reads its
 * state and result. The static post is shared with FileCaller. It signs with header authentication
 * over a SHA-256 digest of the body, runs the call synchronously, and returns the parsed answer
 * only when the HTTP status is a success and the body's code is 0; anything else becomes an
 * OpenCallerException.
 */
package site.obvoro.openai.api.transcription.speed;

import java.io.IOException;

import com.fasterxml.jackson.core.type.TypeReference;

import lombok.Builder;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import site.obvoro.openai.exception.OpenCallerException;
import site.obvoro.openai.util.CryptUtil;
import site.obvoro.openai.util.Json;

@Builder
class OpenCaller {
    private final String apiKey;
    private final String apiSecret;
    private final OkHttpClient client;
    private final String urlPrefix;

    OpenResp<OpenResp.CreateData> create(OpenReq.Create req) throws IOException {
        return post(client, apiKey, apiSecret, urlPrefix + "/ost/pro_create", req, new TypeReference<>() {});
    }

    OpenResp<SpeedTranscriptionResult> query(OpenReq.Query req) throws IOException {
        return post(client, apiKey, apiSecret, urlPrefix + "/ost/query", req, new TypeReference<>() {});
    }

    /**
     * 签名并 POST, 非 RequestBody 以 JSON 发送; 出错时抛出 OpenCallerException
     */
    static <R extends OpenResp<?>> R post(OkHttpClient client, String apiKey, String apiSecret, String url,
                                          Object body, TypeReference<R> type) throws IOException {
        // A ready RequestBody, such as one of FileCaller's multipart forms, goes as it is;
        // anything else is written as JSON. signPost writes the body once for the digest and
        // OkHttp writes it again when sending, so it must be writable twice, as byte-array bodies,
        // string bodies and multipart bodies made of them are.
        RequestBody requestBody = body instanceof RequestBody b ? b
                : RequestBody.create(Json.toJson(body), MediaType.get("application/json"));
        try (Response response = client.newCall(CryptUtil.signPost(url, requestBody, apiKey, apiSecret)).execute()) {
            String json = response.body().string();
            if (!response.isSuccessful()) {
                // The HTTP status becomes the code; the tests expect 401 to reach the caller when
                // the signature does not match.
                throw new OpenCallerException(response.code(), json);
            }
            // Malformed JSON throws UncheckedIOException from Json, which is not an IOException
            // and so leaves this method unwrapped.
            R resp = Json.fromJson(json, type);
            // A successful HTTP answer can still fail in its body; the tests expect code 10163 for
            // an unknown task.
            if (resp.getCode() != 0) {
                throw new OpenCallerException(resp.getCode(), json);
            }
            return resp;
        }
    }
}
