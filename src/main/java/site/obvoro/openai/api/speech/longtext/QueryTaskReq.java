/*
 * Models a task query request, serialized with the JSON names app_id and task_id.
 */
package site.obvoro.openai.api.speech.longtext;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
class QueryTaskReq {

    // 请求的参数
    private Header header;

    @Data
    static class Header {
        @JsonProperty("app_id")
        private String appID;
        @JsonProperty("task_id")
        private String taskID;
    }
}
