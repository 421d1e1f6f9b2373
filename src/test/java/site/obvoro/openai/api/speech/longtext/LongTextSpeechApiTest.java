package site.obvoro.openai.api.speech.longtext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.ByteString;

import org.junit.jupiter.api.Test;

import site.obvoro.openai.StandInTest;
import site.obvoro.openai.api.bigmodel.xunfei.XunFeiBigModelApi;
import site.obvoro.openai.api.transcription.speed.SpeedTranscriptionApi;
import site.obvoro.openai.config.OpenAIConfigManager;
import site.obvoro.openai.exception.ApiConfigEmptyException;
import site.obvoro.openai.exception.AwaitTimeOutException;

class LongTextSpeechApiTest extends StandInTest {

    private LongTextSpeechApi api() throws ApiConfigEmptyException {
        var api = new LongTextSpeechApi(config("secret"));
        api.getClientBuilder().addInterceptor(standIn.interceptor());
        return api;
    }

    @Test
    void synthesizesTextToDownloadableWave() throws Exception {
        var api = api();
        var done = api.awaitDone(api.submitTask("你好，世界"), 30000, 50).orElseThrow();
        String url = ByteString.decodeBase64(done.getPayload().getAudio().getAudio()).utf8();
        try (var response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            byte[] wav = response.body().bytes();
            assertTrue(wav.length > 1000);
            // A WAV file starts with RIFF at bytes 0 to 3 and WAVE at bytes 8 to 11.
            assertEquals("RIFF", new String(wav, 0, 4));
            assertEquals("WAVE", new String(wav, 8, 4));
        }
    }

    @Test
    void callbackUrlIsCalledWithTheTaskId() throws Exception {
        try (var receiver = new MockWebServer()) {
            // One empty 200 answer is queued for the callback request.
            receiver.enqueue(new MockResponse());
            var api = api().setCallBackUrl(receiver.url("/done").toString());
            String taskId = api.submitTask("回调");
            api.awaitDone(taskId, 30000, 50);
            // takeRequest gives null after 5 seconds without a request, and the chained call then
            // fails the test.
            assertEquals(taskId, receiver.takeRequest(5, TimeUnit.SECONDS).getRequestUrl().queryParameter("task_id"));
        }
    }

    @Test
    void timeoutShorterThanIntervalGivesUp() throws Exception {
        var api = api();
        String taskId = api.submitTask("超时");
        assertThrows(AwaitTimeOutException.class, () -> api.awaitDone(taskId, 10, 100));
    }

    @Test
    void everyApiRefusesAnEmptyConfig() {
        // Two empty configs: a manager with no XunFeiConfig at all, and one whose secret is blank.
        for (var config : new OpenAIConfigManager[]{new OpenAIConfigManager(), config("")}) {
            assertThrows(ApiConfigEmptyException.class, () -> new LongTextSpeechApi(config));
            assertThrows(ApiConfigEmptyException.class, () -> new SpeedTranscriptionApi(config));
            assertThrows(ApiConfigEmptyException.class, () -> new XunFeiBigModelApi(config));
        }
    }
}
