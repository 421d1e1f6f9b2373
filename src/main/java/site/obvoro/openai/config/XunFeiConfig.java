/*
 * Credentials shared by every API; isEmpty lets the API constructors refuse incomplete ones.
 */
package site.obvoro.openai.config;

import java.util.UUID;
import java.util.stream.Stream;

public record XunFeiConfig(String appId, String apiKey, String apiSecret) {

    // 32 位的 request_id / uid
    public String createRequestId() {
        // A 36-character UUID without its four hyphens leaves 32 hex characters, made anew on each
        // call.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public boolean isEmpty() {
        // A null, empty or whitespace-only field counts as missing, so a single such field makes
        // the whole config empty.
        return Stream.of(appId, apiKey, apiSecret).anyMatch(s -> s == null || s.isBlank());
    }
}
