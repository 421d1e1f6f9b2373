/*
 * Requests for FileCaller's calls. Upload and PartUpload are taken apart field by field into
 * multipart form parts, so their field names never reach the wire. Init and Complete are written
 * by Jackson as JSON bodies, which is why only they carry snake_case @JsonProperty names.
 */
package site.obvoro.openai.api.transcription.speed;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.Data;

class FileReq {
    @Data
    @Builder
    static class Upload {
        private String appId;
        private String requestId;
        private String fileName;
        /**
         * The whole file is held in memory and sent in one request.
         */
        private byte[] data;
    }

    @Data
    @Builder
    static class Init {
        @JsonProperty("app_id")
        private String appId;
        @JsonProperty("request_id")
        private String requestId;
    }

    @Data
    @Builder
    static class PartUpload {
        private String appId;
        private String requestId;
        private String uploadId;
        private int sliceId;
        private byte[] data;
    }

    @Data
    @Builder
    static class Complete {
        @JsonProperty("app_id")
        private String appId;
        @JsonProperty("request_id")
        private String requestId;
        @JsonProperty("upload_id")
        private String uploadId;
    }
}
