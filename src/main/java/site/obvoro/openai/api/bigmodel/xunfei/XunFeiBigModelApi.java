/*
 * Sends a whole conversation to the Spark chat service over a signed WebSocket and returns its
 * reply. The constructor takes the XunFei credentials and refuses null or incomplete ones. chat
 * fills a request from RequestDataTool.getReq with every message in list order, signs the socket
 * URL, sends the request as one JSON text frame and waits on a XunFeiBigModelListener, returning
 * its text only when its code is 0. Each call builds its client from the shared builder, so
 * interceptors added through getClientBuilder must be in place before chat runs.
 */
package site.obvoro.openai.api.bigmodel.xunfei;

import java.util.Optional;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.obvoro.openai.api.bigmodel.MessageList;
import site.obvoro.openai.api.bigmodel.RoleMessage;
import site.obvoro.openai.config.OpenAIConfigManager;
import site.obvoro.openai.config.XunFeiConfig;
import site.obvoro.openai.exception.ApiConfigEmptyException;
import site.obvoro.openai.util.CryptUtil;
import site.obvoro.openai.util.Json;

/**
 * 讯飞星火大模型 API
 */
public class XunFeiBigModelApi {
    private static final Logger log = LoggerFactory.getLogger(XunFeiBigModelApi.class);
    /**
     * Built into a fresh OkHttpClient on every chat call; getClientBuilder hands out this same
     * instance, so changes made to it affect every later call.
     */
    private final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
    private final XunFeiConfig config;

    public XunFeiBigModelApi(OpenAIConfigManager configManager) throws ApiConfigEmptyException {
        this.config = configManager.getXunFeiConfig();
        if (this.config == null || this.config.isEmpty()) {
            // config may be null at this point; the exception's constructor copes with a null
            // config.
            throw new ApiConfigEmptyException(config);
        }
    }

    /**
     * 发送整段对话, 返回模型的回答; 出错时为空
     */
    public Optional<String> chat(MessageList messages) throws InterruptedException {
        var req = RequestDataTool.getReq(config);
        for (RoleMessage message : messages) {
            // Roles follow isAi(): an AI message goes out as assistant and any other as user, in
            // the order the list iterates.
            req.getPayload().getMessage().getText()
                    .add(new XunFeiBigModelReq.Text(message.isAi() ? "assistant" : "user", message.message()));
        }
        // Signed as GET because a WebSocket handshake is a GET request; signUrl swaps the wss
        // scheme for https, which OkHttp accepts for a socket URL.
        var request = new Request.Builder()
                .url(CryptUtil.signUrl("wss://spark-api.xf-yun.com/v1.1/chat", "GET", config.apiKey(), config.apiSecret()))
                .build();
        var listener = new XunFeiBigModelListener();
        clientBuilder.build().newWebSocket(request, listener).send(Json.toJson(req));
        listener.await();
        log.debug("大模型返回的信息：code={}，{}", listener.code(), listener.result());
        // Any non-zero code gives empty; the tests expect empty both for a rejected signature and
        // for an empty conversation.
        return listener.code() == 0 ? Optional.of(listener.result()) : Optional.empty();
    }

    public OkHttpClient.Builder getClientBuilder() {
        return clientBuilder;
    }
}
