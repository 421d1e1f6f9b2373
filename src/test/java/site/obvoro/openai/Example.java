package site.obvoro.openai;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okio.ByteString;

import site.obvoro.openai.api.bigmodel.MessageList;
import site.obvoro.openai.api.bigmodel.xunfei.XunFeiBigModelApi;
import site.obvoro.openai.api.speech.longtext.LongTextSpeechApi;
import site.obvoro.openai.api.transcription.speed.SpeedTranscriptionApi;
import site.obvoro.openai.config.OpenAIConfigManager;
import site.obvoro.openai.config.XunFeiConfig;
import site.obvoro.openai.stub.XunFeiStandIn;

/**
 * README 示例: 启动本机替身服务 (stubs/), 三个 API 指向它; 参数: 问题, 要合成的文本, 要转写的文件
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // Same app id, key and secret as the config below; any mismatch makes every signature
        // check fail.
        try (var standIn = new XunFeiStandIn("app", "key", "secret")) {
            var config = new OpenAIConfigManager().setXunFeiConfig(new XunFeiConfig("app", "key", "secret"));

            var chat = new XunFeiBigModelApi(config);
            // Added before chat, because chat builds its client from this builder.
            chat.getClientBuilder().addInterceptor(standIn.interceptor());
            var messages = new MessageList();
            messages.addUserMessage(args[0]);
            System.out.println("回答: " + chat.chat(messages).orElse("(无)"));

            var speech = new LongTextSpeechApi(config);
            speech.getClientBuilder().addInterceptor(standIn.interceptor());
            // The arguments are the timeout and then the poll interval; orElseThrow throws
            // NoSuchElementException if awaitDone gives empty.
            var done = speech.awaitDone(speech.submitTask(args[1]), 30000, 500).orElseThrow();
            String url = ByteString.decodeBase64(done.getPayload().getAudio().getAudio()).utf8();
            try (var response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                System.out.println("音频: " + url + " (" + response.body().bytes().length + " 字节)");
            }

            var transcription = new SpeedTranscriptionApi(config);
            transcription.getClientBuilder().addInterceptor(standIn.interceptor());
            var result = transcription.awaitDone(transcription.submitTask(new File(args[2])), 30000, 500).orElseThrow();
            System.out.println("转写: " + result.getStringResult());
        }
        // 不等 OkHttp 的 WebSocket 线程空闲 60 秒后才退出
        System.exit(0);
    }
}
