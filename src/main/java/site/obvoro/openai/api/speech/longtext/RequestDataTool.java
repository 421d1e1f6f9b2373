/*
 * Builds request skeletons for long-text synthesis from the config: a create request with fixed
 * voice, audio and text settings, and a query request that holds only the app id. The text to
 * speak and the task id to query are not set here; both must be filled in before Caller sends the
 * requests.
 */
package site.obvoro.openai.api.speech.longtext;

import site.obvoro.openai.config.XunFeiConfig;

class RequestDataTool {
    static CreateTaskReq getCreateRequest(XunFeiConfig config) {
        var req = new CreateTaskReq();
        // A fresh 32-character request id is made on every call, so each create request gets its
        // own.
        req.setHeader(new CreateTaskReq.Header().setAppID(config.appId()).setRequestID(config.createRequestId()));
        var parameter = new CreateTaskReq.Parameter();
        // Every synthesis uses voice x4_yeting at speed, volume and pitch 50, and asks for
        // lame-encoded audio at 16000 Hz, one channel, 16 bits; changing these values changes
        // every task.
        parameter.setDts(new CreateTaskReq.Dts().setVcn("x4_yeting").setSpeed(50).setVolume(50).setPitch(50)
                .setPybuf(new CreateTaskReq.Pybuf().setEncoding("utf8").setCompress("raw").setFormat("plain"))
                .setAudio(new CreateTaskReq.Audio().setEncoding("lame").setSampleRate(16000).setChannels(1).setBitDepth(16)));
        req.setParameter(parameter);
        var payload = new CreateTaskReq.Payload();
        // Describes the text that goes into this payload: UTF-8, uncompressed, plain.
        payload.setText(new CreateTaskReq.Text().setEncoding("utf8").setCompress("raw").setFormat("plain"));
        req.setPayload(payload);
        return req;
    }

    static QueryTaskReq getQueryRequest(XunFeiConfig config) {
        var header = new QueryTaskReq.Header();
        header.setAppID(config.appId());
        var req = new QueryTaskReq();
        req.setHeader(header);
        return req;
    }
}
