/*
 * Shape of one chat answer frame: header carries code, message, sid and status, and
 * payload.choices.text carries the content pieces of that frame.
 */
package site.obvoro.openai.api.bigmodel.xunfei;

import java.util.List;

import lombok.Data;

@Data
class XunFeiBigModelResp {
    private Header header;
    private Payload payload;

    @Data
    static class Header {
        private int code;
        private String message;
        private String sid;
        private int status;
    }

    @Data
    static class Payload {
        private Choices choices;
    }

    @Data
    static class Choices {
        private List<Text> text;
    }

    @Data
    static class Text {
        private String content;
    }

    /**
     * 序号即返回中的 status
     */
    enum Status {
        /**
         * Constants are matched by position, so inserting or reordering one shifts the status each
         * of them stands for.
         */
        首个结果, 中间结果, 最后结果
    }
}
