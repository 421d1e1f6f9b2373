/*
 * Answer to dts_query: the header tells how far the task has got, and the payload holds the audio
 * once the task is finished.
 */
package site.obvoro.openai.api.speech.longtext;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;

/**
 * 查询任务的结果; 完成时 payload.audio.audio 为音频下载地址的 Base64
 */
@Data
public class QueryTaskResp {
    private Header header;
    private Payload payload;

    @Data
    public static class Header {
        private int code;
        private String message;
        private String sid;
        @JsonProperty("task_id")
        private String taskID;
        @JsonProperty("task_status")
        private int taskStatus;
    }

    @Data
    public static class Payload {
        private Audio audio;
    }

    @Data
    public static class Audio {
        private String encoding;
        /**
         * Example decodes this with ByteString.decodeBase64(...).utf8() and fetches the resulting
         * URL with a plain, unsigned GET.
         */
        private String audio;
    }

    @Getter
    @AllArgsConstructor
    public enum TaskStatus {
        结果处理完成(5);
        private final int value;
    }
}
