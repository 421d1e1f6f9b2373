/*
 * Submits long-text speech synthesis tasks to the service described by the configuration manager's
 * XunFei config, and polls for their result. submitTask builds a create request carrying the
 * stored callback URL and the Base64-encoded text, sends it through a Caller, and returns the task
 * id. awaitDone queries that id repeatedly until the status reaches the finished value or its
 * attempts run out. Each call builds a new client from the shared clientBuilder, so builder
 * settings changed beforehand apply to later calls.
 */
package site.obvoro.openai.api.speech.longtext;

import java.util.Optional;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.obvoro.openai.config.OpenAIConfigManager;
import site.obvoro.openai.config.XunFeiConfig;
import site.obvoro.openai.exception.ApiConfigEmptyException;
import site.obvoro.openai.exception.AwaitTimeOutException;
import site.obvoro.openai.util.CryptUtil;

/**
 * 讯飞长文本语音合成Api
 */
public class LongTextSpeechApi {

    private static final Logger log = LoggerFactory.getLogger(LongTextSpeechApi.class);
    private final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

    private final XunFeiConfig config;
    private String callBackUrl;

    public LongTextSpeechApi(OpenAIConfigManager configManager) throws ApiConfigEmptyException {
        this.config = configManager.getXunFeiConfig();
        // Fails fast on a null or empty config, so later requests can assume it is present.
        if (this.config == null || this.config.isEmpty()) {
            throw new ApiConfigEmptyException(config);
        }
    }

    /**
     * 提交一个语音合成的异步任务
     * @param text 需要合成的文本
     * @return 任务的id，用于查询结果
     */
    public String submitTask(String text){
        var reqData = RequestDataTool.getCreateRequest(config);
        // Sends whatever setCallBackUrl last stored, which may be null, so set the callback URL
        // before submitting.
        reqData.getHeader().setCallbackURL(callBackUrl);
        reqData.getPayload().getText().setText(CryptUtil.base64Encode(text));

        var caller = Caller.builder()
                .config(config)
                .client(clientBuilder.build())
                .build();

        var resp = caller.create(reqData);

        return resp.getHeader().getTaskID();
    }

    /**
     * 轮询查询任务结果，直到任务完成或超时
     * @param taskId submitTask获取的taskid
     * @param timeout 等待运行完成的总超时时间，单位为毫秒
     * @param interval 轮询查询时的时间间隔，单位为毫秒
     * @return 任务完成时的查询结果
     */
    public Optional<QueryTaskResp> awaitDone(String taskId, int timeout, int interval) throws InterruptedException, AwaitTimeOutException {
        var queryData = RequestDataTool.getQueryRequest(config);
        queryData.getHeader().setTaskID(taskId);

        var caller = Caller.builder()
                .config(config)
                .client(clientBuilder.build())
                .build();
        var ret = caller.query(queryData);

        // For example, timeout 5000 and interval 1000 give count 5: up to six queries with five
        // sleeps between them. An interval of zero throws ArithmeticException.
        int count = timeout / interval;
        for (int i = 0; i <= count; i++) {
            log.debug("查询任务-返回的信息：{}", ret);
            var header = ret.getHeader();
            //任务完成的状态码
            if (header.getTaskStatus() == QueryTaskResp.TaskStatus.结果处理完成.getValue()) {
                return Optional.of(ret);
            }
            // The last attempt stops here rather than sleeping and issuing a query whose result
            // would never be checked.
            if (i == count) {
                break;
            }
            Thread.sleep(interval);
            ret = caller.query(queryData);
        }

        throw new AwaitTimeOutException();
    }

    /**
     * 获取回调URL
     */
    public String getCallBackUrl(){
        return callBackUrl;
    }

    /**
     * 设置回调URL
     */
    public LongTextSpeechApi setCallBackUrl(String url){
        this.callBackUrl = url;
        return this;
    }

    public OkHttpClient.Builder getClientBuilder() {
        return clientBuilder;
    }
}
