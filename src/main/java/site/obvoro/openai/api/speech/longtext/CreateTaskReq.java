/*
 * Jackson-mapped request body for creating a long-text speech synthesis task, nested as header,
 * parameter and payload. Lombok @Data generates getters, setters, equals and toString. Classes
 * with chained accessors return this from their setters, so a caller can build each part in one
 * expression, while Parameter and Payload keep plain void setters.
 */
package site.obvoro.openai.api.speech.longtext;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
class CreateTaskReq {
    private Header header;
    private Parameter parameter;
    private Payload payload;

    @Data
    @Accessors(chain = true)
    static class Header {
        @JsonProperty("app_id")
        private String appID;
        @JsonProperty("callback_url")
        private String callbackURL;
        @JsonProperty("request_id")
        private String requestID;

    }

    @Data
    static class Parameter {
        private Dts dts;
    }

    @Data
    @Accessors(chain = true)
    static class Dts {
        private String vcn;
        /**
         * Primitive longs are written as 0 when never set, rather than being left out of the JSON.
         */
        private long speed;
        private long volume;
        private long pitch;
        private long bgs;
        private long reg;
        private long rdn;
        private long rhy;
        private long scn;
        private Pybuf pybuf;
        private Audio audio;
    }

    @Data
    @Accessors(chain = true)
    static class Pybuf {
        private String encoding;
        private String compress;
        private String format;
    }

    @Data
    @Accessors(chain = true)
    static class Audio {
        private String encoding;
        @JsonProperty("sample_rate")
        private long sampleRate;
        private long channels;
        @JsonProperty("bit_depth")
        private long bitDepth;

    }

    @Data
    static class Payload {
        private Text text;
    }

    @Data
    @Accessors(chain = true)
    static class Text {
        private String encoding;
        private String compress;
        private String format;
        private String text;
    }
}
