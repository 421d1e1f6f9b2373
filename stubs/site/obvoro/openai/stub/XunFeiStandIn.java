/*
 * Imitates the XunFei HTTP and WebSocket endpoints on a MockWebServer, so its code proves nothing
 * about the real services; a task here finishes by how many times it has been queried, not by how
 * long the work takes.
 */
package site.obvoro.openai.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;
import okio.Okio;

/**
 * Stand-in for the three XunFei cloud services (chat socket, dts synthesis, ost file upload and transcription),
 * for the tests and the README example only. Runs on a free loopback port; {@link #interceptor()} points a client
 * here. Checks signatures and digests, keeps files and tasks (processing, then done; a callback URL is called once),
 * synthesizes with espeak-ng. Recognition and chat are plain stand-ins: a file is "heard" as UTF-8 text, and the
 * chat reads the conversation back.
 */
public class XunFeiStandIn extends Dispatcher implements Closeable {
    private static final int BAD_REQUEST = 10163;
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern NAME = Pattern.compile(" name=\"([^\"]*)\"");
    private final String appId;
    private final String apiKey;
    private final String apiSecret;
    private final MockWebServer server = new MockWebServer();
    private final OkHttpClient client = new OkHttpClient();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Map<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    private record Task(String callback, String audioUrl, String text, AtomicInteger queries) {
    }

    public XunFeiStandIn(String appId, String apiKey, String apiSecret) throws IOException {
        this.appId = appId;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        server.setDispatcher(this);
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    /**
     * Rewrites scheme, host and port to this server; the signed host stays.
     */
    public Interceptor interceptor() {
        return chain -> chain.proceed(chain.request().newBuilder().url(chain.request().url().newBuilder()
                .scheme("http").host(server.getHostName()).port(server.getPort()).build()).build());
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        if (path.startsWith("/files/")) {
            byte[] file = files.get(path.substring(7));
            return file == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(new Buffer().write(file));
        }
        if (!signed(request)) {
            return new MockResponse().setResponseCode(401).setBody("{\"message\":\"HMAC signature does not match\"}");
        }
        if (path.equals("/v1.1/chat")) {
            return new MockResponse().withWebSocketUpgrade(new Chat());
        }
        try {
            JsonNode in = parse(request);
            require(appId.equals(in.findPath("app_id").asText()), "app_id");
            return switch (path) {
                case "/v1/private/dts_create" -> dtsCreate(in);
                case "/v1/private/dts_query" -> dtsQuery(in);
                case "/file/upload" -> ok(Map.of("url", store(in.path("data").binaryValue())));
                case "/file/mpupload/init" -> {
                    String id = newId();
                    uploads.put(id, new ConcurrentSkipListMap<>());
                    yield ok(Map.of("upload_id", id));
                }
                case "/file/mpupload/upload" -> {
                    Map<Integer, byte[]> parts = uploads.get(in.path("upload_id").asText());
                    require(parts != null && in.path("data").isBinary(), "upload_id/data");
                    parts.put(in.path("slice_id").asInt(), in.path("data").binaryValue());
                    yield ok(null);
                }
                case "/file/mpupload/complete" -> {
                    Map<Integer, byte[]> parts = uploads.remove(in.path("upload_id").asText());
                    require(parts != null, "upload_id");
                    var out = new ByteArrayOutputStream();
                    parts.values().forEach(out::writeBytes);
                    yield ok(Map.of("url", store(out.toByteArray())));
                }
                case "/v2/ost/pro_create" -> ostCreate(in);
                case "/v2/ost/query" -> ostQuery(in);
                default -> new MockResponse().setResponseCode(404);
            };
        } catch (IOException | RuntimeException e) {
            Map<String, Object> head = head(BAD_REQUEST, "invalid " + e.getMessage());
            return json(path.startsWith("/v1/") ? Map.of("header", head) : head);
        }
    }

    private MockResponse dtsCreate(JsonNode in) throws IOException {
        String text = ByteString.decodeBase64(in.at("/payload/text/text").asText()).utf8();
        require(!text.isBlank(), "text");
        byte[] wav = new ProcessBuilder("espeak-ng", "-v", "cmn", "--stdout", text).start().getInputStream().readAllBytes();
        String id = newTask(in.at("/header/callback_url"), store(wav), null);
        return json(Map.of("header", head(0, "success", "task_id", id)));
    }

    private MockResponse dtsQuery(JsonNode in) throws IOException {
        String id = in.at("/header/task_id").asText();
        boolean done = stage(id) > 0;
        String audio = ByteString.encodeUtf8(tasks.get(id).audioUrl()).base64();
        return json(Map.of("header", head(0, "success", "task_id", id, "task_status", done ? "5" : "4"),
                "payload", done ? Map.of("audio", Map.of("encoding", "wav", "audio", audio)) : Map.of()));
    }

    private MockResponse ostCreate(JsonNode in) {
        require(in.at("/data/format").asText().matches("audio/L16;rate=\\d+"), "format");
        String url = in.at("/data/audio_url").asText();
        byte[] audio = files.get(url.substring(url.lastIndexOf('/') + 1));
        require(audio != null, "audio_url");
        return ok(Map.of("task_id", newTask(in.at("/business/callback_url"), null, new String(audio, UTF_8))));
    }

    private MockResponse ostQuery(JsonNode in) throws IOException {
        String id = in.at("/business/task_id").asText();
        int stage = stage(id);
        // one lattice a line, one cw a word with its trailing space: they join back to the text
        var lattice = stage == 0 ? List.of() : Arrays.stream(tasks.get(id).text().split("(?<=\n)"))
                .map(line -> Map.of("json_1best", Map.of("st", Map.of("rt", List.of(Map.of("ws",
                        Arrays.stream(line.split("(?<=\\s)(?=\\S)")).map(w -> Map.of("cw", List.of(Map.of("w", w)))).toList())))))).toList();
        return ok(Map.of("task_id", id, "task_status", String.valueOf(stage + 2), "result", Map.of("lattice", lattice)));
    }

    /**
     * 0 processing, 1 done, 2 done and the callback URL called (once)
     */
    private int stage(String id) throws IOException {
        Task task = tasks.get(id);
        require(task != null, "task_id");
        int queries = task.queries().incrementAndGet();
        if (queries == 1 || task.callback() == null) {
            return queries == 1 ? 0 : 1;
        }
        if (queries == 2) {
            HttpUrl url = HttpUrl.get(task.callback()).newBuilder().addQueryParameter("task_id", id).build();
            client.newCall(new Request.Builder().url(url).build()).execute().close();
        }
        return 2;
    }

    private String newTask(JsonNode callback, String audioUrl, String text) {
        String id = newId();
        tasks.put(id, new Task(callback.textValue(), audioUrl, text, new AtomicInteger()));
        return id;
    }

    private boolean signed(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String auth = url.queryParameter("authorization");
        String host = url.queryParameter("host");
        String date = url.queryParameter("date");
        String digest = null;
        if (auth != null) {
            ByteString decoded = ByteString.decodeBase64(auth);
            auth = decoded == null ? "" : decoded.utf8();
        } else {
            auth = String.valueOf(request.getHeader("authorization"));
            host = request.getHeader("host");
            date = request.getHeader("date");
            digest = "SHA-256=" + request.getBody().sha256().base64();
            if (!digest.equals(request.getHeader("digest"))) {
                return false;
            }
        }
        String text = "host: " + host + "\ndate: " + date + "\n" + request.getMethod() + " " + url.encodedPath()
                + " HTTP/1.1" + (digest == null ? "" : "\ndigest: " + digest);
        String signature = ByteString.encodeUtf8(text).hmacSha256(ByteString.encodeUtf8(apiSecret)).base64();
        return auth.contains("api_key=\"" + apiKey + "\"") && auth.contains("signature=\"" + signature + "\"");
    }

    private JsonNode parse(RecordedRequest request) throws IOException {
        MediaType type = MediaType.parse(String.valueOf(request.getHeader("Content-Type")));
        if (type == null || !type.type().equals("multipart")) {
            return JSON.readTree(request.getBody().inputStream());
        }
        ObjectNode form = JSON.createObjectNode();
        // streamed: on a whole Buffer, MultipartReader searches all of it for the boundary every 8 KiB
        try (var reader = new MultipartReader(Okio.buffer(Okio.source(request.getBody().inputStream())), type.parameter("boundary"))) {
            for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                String disposition = String.valueOf(part.headers().get("Content-Disposition"));
                Matcher name = NAME.matcher(disposition);
                require(name.find(), "form");
                byte[] bytes = part.body().readByteArray();
                if (disposition.contains("filename=")) {
                    form.put(name.group(1), bytes);
                } else {
                    form.put(name.group(1), new String(bytes, UTF_8));
                }
            }
        }
        return form;
    }

    private String store(byte[] file) {
        require(file != null, "data");
        String id = newId();
        files.put(id, file);
        return server.url("/files/" + id).toString();
    }

    private static void require(boolean ok, String what) {
        if (!ok) {
            throw new IllegalArgumentException(what);
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static Map<String, Object> head(int code, String message, Object... more) {
        Map<String, Object> head = new LinkedHashMap<>(Map.of("code", code, "message", message, "sid", newId()));
        for (int i = 0; i < more.length; i += 2) {
            head.put((String) more[i], more[i + 1]);
        }
        return head;
    }

    private static MockResponse ok(Object data) {
        Map<String, Object> answer = head(0, "success");
        answer.put("data", data);
        return json(answer);
    }

    private static MockResponse json(Object answer) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(write(answer));
    }

    private static String write(Object value) {
        try {
            return JSON.writeValueAsString(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads the conversation back, one frame a message ("role: content"), status 0/1/2; one error frame if invalid.
     */
    private class Chat extends WebSocketListener {
        @Override
        public void onMessage(WebSocket socket, String text) {
            List<JsonNode> messages = new ArrayList<>();
            try {
                JsonNode in = JSON.readTree(text);
                if (appId.equals(in.at("/header/app_id").asText())) {
                    in.at("/payload/message/text").forEach(messages::add);
                }
            } catch (IOException ignored) {
                // answered with the error frame below
            }
            if (messages.isEmpty() || messages.stream().anyMatch(m -> !m.has("role") || !m.has("content"))) {
                socket.send(write(Map.of("header", head(BAD_REQUEST, "invalid text", "status", 2))));
                messages.clear();
            }
            for (int i = 0; i < messages.size(); i++) {
                int status = i == messages.size() - 1 ? 2 : i == 0 ? 0 : 1;
                String content = messages.get(i).path("role").asText() + ": " + messages.get(i).path("content").asText() + "\n";
                socket.send(write(Map.of("header", head(0, "Success", "status", status),
                        "payload", Map.of("choices", Map.of("status", status, "seq", i,
                                "text", List.of(Map.of("content", content, "role", "assistant", "index", 0)))))));
            }
            socket.close(1000, "");
        }
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
