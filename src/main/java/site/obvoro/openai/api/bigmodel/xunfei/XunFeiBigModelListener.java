/*
 * Collects one streamed chat reply from a WebSocket. Each text frame is parsed, its content pieces
 * are appended to a buffer, and a one-count latch is released on the last-result status, on a
 * nonzero error code, or on failure. A caller blocks in await() and then reads result() and
 * code(). The listener is single-use because the latch cannot be reset.
 */
package site.obvoro.openai.api.bigmodel.xunfei;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.obvoro.openai.util.Json;

class XunFeiBigModelListener extends WebSocketListener {
    private final static Logger log = LoggerFactory.getLogger(XunFeiBigModelListener.class);
    private final CountDownLatch doneLatch;
    private final StringBuilder builder = new StringBuilder();

    /**
     * -1 means no frame has been parsed yet; afterwards it holds the latest frame's code, so a
     * normal finish leaves 0.
     */
    private int code = -1;

    public XunFeiBigModelListener() {
        this.doneLatch = new CountDownLatch(1);
    }

    @Override
    public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
        XunFeiBigModelResp resp = Json.fromJson(text, XunFeiBigModelResp.class);
        code = resp.getHeader().getCode();
        // An error frame closes with normal status 1000, skips appending, and releases the waiter
        // with whatever text was already buffered.
        if (code != 0) {
            log.error("发生错误，错误码为：{}，sid：{}", resp.getHeader().getCode(), resp.getHeader().getSid());
            webSocket.close(1000, "");
            doneLatch.countDown();
            return;
        }
        List<XunFeiBigModelResp.Text> textList = resp.getPayload().getChoices().getText();
        for (XunFeiBigModelResp.Text temp : textList) {
            builder.append(temp.getContent());
        }
        // Only the frame whose status equals the ordinal of 最后结果 ends the stream; earlier frames
        // just add content.
        if (resp.getHeader().getStatus() == XunFeiBigModelResp.Status.最后结果.ordinal()) {
            webSocket.close(1000, "");
            doneLatch.countDown();
        }
    }

    @Override
    public void onFailure(@NotNull WebSocket webSocket, @NotNull Throwable t, Response response) {
        super.onFailure(webSocket, t, response);
        try {
            if (null != response) {
                // This local shadows the field, so a transport failure leaves code() at its
                // previous value, -1 if no frame arrived.
                int code = response.code();
                // 101 is the Switching Protocols status of a successful upgrade; any other code
                // means the handshake itself failed.
                if (101 != code) {
                    log.error("WebSocket连接异常");
                }
                ResponseBody body = response.body();
                if (null != body) {
                    log.error("WebSocket出现错误：{}，body：{}", code, body.string());
                }
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        } finally {
            // release waiters on every failure, also when no response is available
            doneLatch.countDown();
        }
    }

    /**
     * Meant to be read after await(): countDown happens-before await returns, so the text appended
     * on the socket thread is visible here.
     */
    public String result() {
        return builder.toString();
    }

    public int code() {
        return code;
    }

    public void await() throws InterruptedException {
        doneLatch.await();
    }

}
