/*
 * Builds a fresh chat request by formatting a JSON template with the config's app id and a newly
 * created request id as uid, then parsing the text into XunFeiBigModelReq. The message text array
 * starts empty for the caller to fill, and domain, temperature 0.5 and max_tokens 2048 are fixed
 * in the template.
 */
package site.obvoro.openai.api.bigmodel.xunfei;

import site.obvoro.openai.config.XunFeiConfig;
import site.obvoro.openai.util.Json;

class RequestDataTool {
    static XunFeiBigModelReq getReq(XunFeiConfig config) {
        // Values are inserted with %s and no JSON escaping, so an app id or request id containing
        // a quote or backslash would make the parse below fail.
        String json = String.format("{\n" +
                "     \"header\": {\n" +
                "         \"app_id\": \"%s\",\n" +
                "         \"uid\": \"%s\"\n" +
                "     },\n" +
                "     \"parameter\": {\n" +
                "         \"chat\": {\n" +
                "             \"domain\": \"general\",\n" +
                "             \"temperature\": 0.5,\n" +
                "             \"max_tokens\": 2048\n" +
                "         }\n" +
                "     },\n" +
                "     \"payload\": {\n" +
                "         \"message\": {\n" +
                "             \"text\": []\n" +
                "         }\n" +
                "     }\n" +
                " }",config.appId(),config.createRequestId());
        return Json.fromJson(json, XunFeiBigModelReq.class);
    }
}
