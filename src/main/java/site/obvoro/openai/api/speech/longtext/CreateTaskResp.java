/*
 * Answer to dts_create: header.taskID is the id later sent to dts_query, and a non-zero
 * header.code marks a refused task, which Caller passes on without checking.
 */
package site.obvoro.openai.api.speech.longtext;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
class CreateTaskResp {
    private Header header;

    @Data
    static class Header {
        private int code;
        private String message;
        private String sid;
        @JsonProperty("task_id")
        private String taskID;
    }
}
