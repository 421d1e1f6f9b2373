/*
 * Shape of one chat request as Jackson writes it: header carries the app id and uid,
 * parameter.chat the domain, temperature and token limit, and payload.message.text the
 * conversation. Lombok's @Data supplies the getters and setters Jackson uses, and @JsonProperty
 * keeps the service's snake_case names.
 */
package site.obvoro.openai.api.bigmodel.xunfei;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
class XunFeiBigModelReq {
    private Header header;
    private Parameter parameter;
    private Payload payload;

    @Data
    static class Header {
        @JsonProperty("app_id")
        private String appId;
        private String uid;
    }

    @Data
    static class Parameter {
        private Chat chat;
    }

    @Data
    static class Chat {
        private String domain;
        private double temperature;
        @JsonProperty("max_tokens")
        private int maxTokens;
    }

    @Data
    static class Payload {
        private Message message;
    }

    @Data
    static class Message {
        /**
         * Must be a mutable, non-null list before XunFeiBigModelApi.chat runs, because chat
         * appends each message to it through getText().add.
         */
        private List<Text> text;
    }

    @Data
    @AllArgsConstructor
    static class Text {
        private String role;
        private String content;
    }
}
