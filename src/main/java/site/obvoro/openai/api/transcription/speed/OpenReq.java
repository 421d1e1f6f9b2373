/*
 * JSON bodies for speed transcription: common carries the app id, business carries the task
 * settings (or, for a query, the task id), and data says where the audio is and how it is encoded.
 * The classes have only getters and builders, so they are built once and then read by Jackson.
 * Builder fields left unset stay null, and Json leaves them out of the written JSON.
 */
package site.obvoro.openai.api.transcription.speed;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

class OpenReq {
    @Getter
    @Builder
    static class Create {
        private Common common;
        private Business business;
        private Data data;
    }

    @Getter
    @Builder
    static class Common {
        @JsonProperty("app_id")
        private String appId;
    }

    @Getter
    @Builder
    static class Business {
        @JsonProperty("request_id")
        private String requestId;
        private String language;
        private String accent;
        private String domain;
        /**
         * If left unset, no callback_url key is sent at all.
         */
        @JsonProperty("callback_url")
        private String callbackUrl;
    }

    @Getter
    @Builder
    static class Data {
        @JsonProperty("audio_url")
        private String audioUrl;
        @JsonProperty("audio_src")
        private String audioSrc;
        private String format;
        private String encoding;
    }

    @Getter
    @Builder
    static class Query {
        private Common common;
        private QueryBusiness business;
    }

    @Getter
    @Builder
    static class QueryBusiness {
        @JsonProperty("task_id")
        private String taskId;
    }

    @Getter
    @AllArgsConstructor
    enum TaskStatus {
        /**
         * Matched by number against a task_status value, e.g. 3 for 处理完成.
         */
        处理完成(3), 回调完成(4), 取消任务(5);
        private final int value;
    }
}
