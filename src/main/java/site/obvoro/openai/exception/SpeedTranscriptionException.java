/*
 * Checked error for a failed speed transcription, carrying the code and the raw body; the tests
 * expect 401 for a bad signature and 10163 for an unknown task.
 */
package site.obvoro.openai.exception;

import lombok.Getter;

@Getter
public class SpeedTranscriptionException extends Exception {
    private final int code;
    private final String bodyJson;

    public SpeedTranscriptionException(int code, String bodyJson) {
        super("极速转写失败，错误码：" + code + "，body：" + bodyJson);
        this.code = code;
        this.bodyJson = bodyJson;
    }
}
