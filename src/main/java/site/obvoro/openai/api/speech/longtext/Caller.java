/*
 * Makes the two signed HTTP calls of long-text synthesis: create submits a task and query polls
 * it. Each request is written as JSON, sent by POST to a URL signed in its query string by
 * CryptUtil.signUrl, and run synchronously on the given client; the response body is then read
 * into the requested type. Instances come from the Lombok builder with a config and a client.
 */
package site.obvoro.openai.api.speech.longtext;

import java.io.IOException;
import java.io.UncheckedIOException;

import lombok.Builder;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.obvoro.openai.config.XunFeiConfig;
import site.obvoro.openai.util.CryptUtil;
import site.obvoro.openai.util.Json;

@Builder
class Caller {
    private static final Logger log = LoggerFactory.getLogger(Caller.class);
    /**
     * A path is appended to this prefix, so the signed request line holds /v1/private/ followed by
     * dts_create or dts_query.
     */
    private static final String URL_PREFIX = "https://api-dx.xf-yun.com/v1/private/";
    private final XunFeiConfig config;
    private final OkHttpClient client;

    CreateTaskResp create(CreateTaskReq req) {
        return post("dts_create", req, CreateTaskResp.class);
    }

    QueryTaskResp query(QueryTaskReq req) {
        return post("dts_query", req, QueryTaskResp.class);
    }

    private <T> T post(String path, Object req, Class<T> type) {
        var request = new Request.Builder()
                .url(CryptUtil.signUrl(URL_PREFIX + path, "POST", config.apiKey(), config.apiSecret()))
                .post(RequestBody.create(Json.toJson(req), MediaType.get("application/json")))
                .build();
        // try-with-resources closes the response on every path, including the ones that throw,
        // which releases its connection.
        try (Response response = client.newCall(request).execute()) {
            // The body is read before the status check so that a failure message can carry it.
            String body = response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("请求失败：" + response.code() + "，body：" + body);
            }
            log.debug("{} 返回的信息：{}", path, body);
            // header.code is not checked here, so a 200 answer with a non-zero code comes back as
            // a normal response for the caller to check.
            return Json.fromJson(body, type);
        } catch (IOException e) {
            // Only I/O and status failures land here and leave as UncheckedIOException; a parse
            // failure from Json.fromJson is already an UncheckedIOException, not an IOException,
            // so it passes through this catch as it is.
            throw new UncheckedIOException(e);
        }
    }
}
