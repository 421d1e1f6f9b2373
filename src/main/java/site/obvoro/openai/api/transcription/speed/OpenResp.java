/*
 * Envelope of every answer that OpenCaller.post parses. post requires code 0, and T is fixed by
 * the call's TypeReference, so data is read as its own type.
 */
package site.obvoro.openai.api.transcription.speed;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
class OpenResp<T> {
    private int code;
    private String message;
    private String sid;
    private T data;

    @Data
    static class CreateData {
        @JsonProperty("task_id")
        private String taskId;
    }
}
