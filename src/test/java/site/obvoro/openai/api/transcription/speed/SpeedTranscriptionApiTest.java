package site.obvoro.openai.api.transcription.speed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import site.obvoro.openai.StandInTest;
import site.obvoro.openai.exception.ApiConfigEmptyException;
import site.obvoro.openai.exception.SpeedTranscriptionException;

class SpeedTranscriptionApiTest extends StandInTest {
    /**
     * Encoded path of every request that this test's APIs send, in order.
     */
    private final List<String> paths = new ArrayList<>();

    private SpeedTranscriptionApi api(String apiSecret) throws ApiConfigEmptyException {
        var api = new SpeedTranscriptionApi(config(apiSecret));
        api.getClientBuilder().addInterceptor(chain -> {
            paths.add(chain.request().url().encodedPath());
            return chain.proceed(chain.request());
        }).addInterceptor(standIn.interceptor());
        return api;
    }

    @Test
    void transcribesFile(@TempDir Path dir) throws Exception {
        String text = "今天 天气 很好\nsecond line  of text\n";
        Path file = Files.writeString(dir.resolve("speech.pcm"), text);
        var api = api("secret");
        var result = api.awaitDone(api.submitTask(file.toFile()), 30000, 50).orElseThrow();
        assertEquals(text, result.getStringResult());
    }

    @Test
    void streamOver30MiBGoesUpInThreeParts() throws Exception {
        var text = new StringBuilder();
        // Each round adds 1 MiB: one character repeated 1048575 times, plus a newline. The loop
        // stops once the length passes 30 MiB, which is after 31 rounds and 32505856 characters.
        // All of them are ASCII, so the byte count equals the character count.
        for (char c = 'a'; text.length() <= 30 * 1024 * 1024; c++) {
            text.append(String.valueOf(c).repeat(1024 * 1024 - 1)).append('\n');
        }
        var api = api("secret");
        // reads come back in 1 MiB pieces, as from a network stream
        var in = new FilterInputStream(new ByteArrayInputStream(text.toString().getBytes(UTF_8))) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Caps every read at 1 MiB, so a slice has to be filled by several reads.
                return super.read(b, off, Math.min(len, 1024 * 1024));
            }
        };
        String taskId = api.submitTask(in, "big.pcm");
        // Counts the slice uploads among all recorded paths.
        assertEquals(3, Collections.frequency(paths, "/file/mpupload/upload"));
        // Getting back equal text shows that the slices were joined in order.
        assertEquals(text.toString(), api.awaitDone(taskId, 30000, 50).orElseThrow().getStringResult());
    }

    @Test
    void serviceErrorsCarryTheirCode() throws Exception {
        // A wrong secret fails on the first call with HTTP 401, so the task id given does not
        // matter.
        var e = assertThrows(SpeedTranscriptionException.class, () -> api("wrong").awaitDone("task", 1000, 50));
        assertEquals(401, e.getCode());
        e = assertThrows(SpeedTranscriptionException.class, () -> api("secret").awaitDone("unknown", 1000, 50));
        assertEquals(10163, e.getCode());
    }
}
