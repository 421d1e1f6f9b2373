/*
 * InitData keeps the snake_case name upload_id as its field name, so Jackson maps it without
 * needing @JsonProperty.
 */
package site.obvoro.openai.api.transcription.speed;

import lombok.Data;

/**
 * 文件上传接口的返回, 与 OpenResp 同形
 */
class FileResp<T> extends OpenResp<T> {
    @Data
    static class UploadData {
        private String url;
    }

    @Data
    static class InitData {
        private String upload_id;
    }
}
