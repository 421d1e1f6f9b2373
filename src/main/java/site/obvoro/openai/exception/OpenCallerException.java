/*
 * An IOException, so it leaves methods declared to throw IOException without wrapping. code is the
 * HTTP status when the response failed (e.g. 401) and otherwise the body's code (e.g. 10163);
 * bodyJson keeps the raw answer.
 */
package site.obvoro.openai.exception;

import java.io.IOException;

import lombok.Getter;

/**
 * 服务返回了错误: HTTP 状态码或返回体中的 code 不为 0
 */
@Getter
public class OpenCallerException extends IOException {
    private final int code;
    private final String bodyJson;

    public OpenCallerException(int code, String bodyJson) {
        super("服务返回错误，错误码：" + code + "，body：" + bodyJson);
        this.code = code;
        this.bodyJson = bodyJson;
    }
}
