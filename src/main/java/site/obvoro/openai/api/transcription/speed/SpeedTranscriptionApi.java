/*
 * Uploads an audio file to a file service and then creates a speed transcription task for it on a
 * second service, returning the task id; awaitDone later polls that id for the result. Uploads go
 * through FileCaller and task calls through OpenCaller, both signed with the configured key and
 * secret. Streams under 30 MiB go up in one request, larger ones as 15 MiB parts through an init,
 * part and complete sequence. Each call builds a new OkHttpClient from the shared builder, and the
 * callback URL is read at the moment a task is created.
 */
package site.obvoro.openai.api.transcription.speed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Optional;

import okhttp3.OkHttpClient;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.obvoro.openai.config.OpenAIConfigManager;
import site.obvoro.openai.config.XunFeiConfig;
import site.obvoro.openai.exception.ApiConfigEmptyException;
import site.obvoro.openai.exception.AwaitTimeOutException;
import site.obvoro.openai.exception.OpenCallerException;
import site.obvoro.openai.exception.SpeedTranscriptionException;

/**
 * 极速转写 API
 */
public class SpeedTranscriptionApi {
    private static final Logger log = LoggerFactory.getLogger(SpeedTranscriptionApi.class);
    /**
     * Shared by both public methods; settings changed through getClientBuilder apply to every
     * client built after the change.
     */
    private final OkHttpClient.Builder clientBuilder;
    private final XunFeiConfig config;
    /**
     * Optional; when never set, null goes into the create request's callback field.
     */
    private String callBackUrl;

    public SpeedTranscriptionApi(OpenAIConfigManager configManager) throws ApiConfigEmptyException {
        this.clientBuilder = new OkHttpClient.Builder();
        this.config = configManager.getXunFeiConfig();
        // Checking here lets the other methods read appId, apiKey and apiSecret without further
        // null checks.
        if (this.config == null || this.config.isEmpty()) {
            throw new ApiConfigEmptyException(this.config);
        }
    }

    /**
     * 提交一个极速转写任务, 需自行准备语音文件
     *
     * @param file 需要转写的音频文件
     */
    public String submitTask(File file) throws IOException, InterruptedException, SpeedTranscriptionException {
        // The stream is closed when the upload and task creation finish or fail, and the file's
        // own name is sent as the upload file name.
        try (FileInputStream fis = new FileInputStream(file)) {
            return this.submitTask(fis, file.getName());
        }
    }

    /**
     * 提交一个极速转写任务, 需自行准备语音文件
     *
     * @param fis 需要转写的音频文件, 可以是外部传入
     */
    public String submitTask(InputStream fis, String fileName) throws IOException, SpeedTranscriptionException {
        //1.创建FileCaller
        OkHttpClient client = this.clientBuilder.build();
        // The FileCaller and the later OpenCaller share one client, built once per call.
        FileCaller fileCaller = FileCaller.builder()
                .apiKey(config.apiKey())
                .apiSecret(config.apiSecret())
                .client(client)
                .urlPrefix("https://upload-ost-api.xfyun.cn/file")
                .build();
        //2.文件上传
        //2.1 判断文件是否小于30M
        FileResp<FileResp.UploadData> fileResp;
        // The size test uses available(), the count of bytes readable without blocking; for
        // example 40 MiB gives 41943040, which is not below 31457280, so it takes the part path.
        if (fis.available() < 30 * 1024 * 1024) {
            //小于30M，直接上传
            fileResp = fileCaller.fileUpload(FileReq.Upload.builder()
                    .appId(config.appId())
                    .fileName(fileName)
                    .requestId(config.createRequestId())
                    .data(IOUtils.toByteArray(fis))
                    .build());
            log.debug("小文件上传返回的信息：{}", fileResp);
        } else {
            //2.2 大文件分块上传
            FileResp<FileResp.InitData> initResp = fileCaller.fileInit(FileReq.Init.builder()
                    .requestId(config.createRequestId())
                    .appId(config.appId())
                    .build());
            // The upload_id returned by init ties every part and the final complete call to one
            // upload.
            String uploadId = initResp.getData().getUpload_id();
            log.debug("初始化分块信息-返回的upload_id：{}", uploadId);
            int len = 0;
            // Example: a 40 MiB stream is sent as part 1 and part 2 of 15 MiB each, then part 3 of
            // 10 MiB from the trimmed buffer.
            byte[] slice = new byte[15 * 1024 * 1024];
            // Part numbering starts at 1 and rises by one for each slice sent.
            int sliceIdIndex = 1;
            //读取文件并上传
            while ((len = IOUtils.read(fis, slice)) > 0) {
                // Each slice is filled until the stream ends; the last part is cut to the bytes
                // actually read so it does not carry leftover bytes from the previous slice.
                if (len < slice.length) {
                    slice = Arrays.copyOfRange(slice, 0, len);
                }
                FileResp<Void> partUploadResp = fileCaller.filePartUpload(FileReq.PartUpload.builder()
                        .requestId(config.createRequestId())
                        .appId(config.appId())
                        .uploadId(uploadId)
                        .sliceId(sliceIdIndex)
                        .data(slice)
                        .build());
                // Part responses are only logged; the loop continues to the next slice regardless
                // of their content.
                log.debug("第 {} 块分块上传-返回的信息：{}", sliceIdIndex, partUploadResp);
                sliceIdIndex++;
            }
            //分块上传完成
            fileResp = fileCaller.fileUploadComplete(FileReq.Complete.builder()
                    .appId(config.appId())
                    .requestId(config.createRequestId())
                    .uploadId(uploadId)
                    .build());
            // In both branches fileResp ends up holding the URL of the uploaded file, which the
            // task creation step below reads.
            log.debug("分块上传完成-返回的信息：{}", fileResp);
        }

        //3.创建任务
        OpenCaller openCaller = OpenCaller.builder()
                .apiKey(config.apiKey())
                .apiSecret(config.apiSecret())
                .client(client)
                .urlPrefix("https://ost-api.xfyun.cn/v2")
                .build();
        OpenResp<OpenResp.CreateData> createResp;
        try {
            // The audio is referenced by its uploaded URL, not sent again, and the accent,
            // language, domain and audio format values are fixed here.
            createResp = openCaller.create(OpenReq.Create.builder()
                    .common(OpenReq.Common.builder()
                            .appId(config.appId())
                            .build())
                    .business(OpenReq.Business.builder()
                            .requestId(config.createRequestId())
                            .accent("mandarin")
                            .language("zh_cn")
                            .callbackUrl(this.callBackUrl)
                            .domain("pro_ost_ed")
                            .build())
                    .data(OpenReq.Data.builder()
                            .audioUrl(fileResp.getData().getUrl())
                            .encoding("raw")
                            .format("audio/L16;rate=16000")
                            .audioSrc("http")
                            .build())
                    .build());
            log.debug("创建任务-返回的信息：{}", createResp);
        } catch (OpenCallerException e) {
            // Caller failures are rethrown as SpeedTranscriptionException, carrying the same code
            // and response body.
            throw new SpeedTranscriptionException(e.getCode(), e.getBodyJson());
        }

        // This task id is the value awaitDone expects.
        return createResp.getData().getTaskId();
    }

    /**
     * 等待转换结束
     *
     * @param taskId  任务编号
     * @param timeout 超时, 毫秒
     * @param sleep   每次尝试间隔, 毫秒
     */
    public Optional<SpeedTranscriptionResult> awaitDone(String taskId, int timeout, int sleep) throws InterruptedException, AwaitTimeOutException, IOException, SpeedTranscriptionException {
        //创建Client
        OkHttpClient client = this.clientBuilder.build();

        OpenCaller openCaller = OpenCaller.builder()
                .apiKey(config.apiKey())
                .apiSecret(config.apiSecret())
                .client(client)
                .urlPrefix("https://ost-api.xfyun.cn/v2")
                .build();
        // The query request is built once and sent unchanged on every poll.
        OpenReq.Query req = OpenReq.Query.builder()
                .common(OpenReq.Common.builder()
                        .appId(config.appId())
                        .build())
                .business(OpenReq.QueryBusiness.builder()
                        .taskId(taskId)
                        .build())
                .build();
        try {
            // The first query runs before the loop, so a task that is already finished returns
            // without any sleep.
            OpenResp<SpeedTranscriptionResult> queryResp = openCaller.query(req);
            // Example: timeout 60000 and sleep 2000 give 31 checks. A timeout below sleep gives 1
            // check, and a sleep of 0 throws ArithmeticException.
            int count = timeout / sleep;
            // The loop bound is inclusive, so it makes count + 1 checks in all.
            for (int i = 0; i <= count; i++) {
                //查询任务状态，循环查询直到任务完成
                log.debug("查询任务-返回的信息：{}", queryResp);
                SpeedTranscriptionResult result = queryResp.getData();
                // A cancelled task ends the wait with an empty Optional instead of an exception.
                if (result.getTask_status() == OpenReq.TaskStatus.取消任务.getValue()) {
                    log.debug("极速转写-最终结果==>：任务已取消...");
                    return Optional.empty();
                }
                // Either final status returns the data; any other status waits and polls again, up to
                // the last check.
                if (result.getTask_status() == OpenReq.TaskStatus.回调完成.getValue() || result.getTask_status() == OpenReq.TaskStatus.处理完成.getValue()) {
                    return Optional.of(result);
                } else if (i == count) {
                    // The last check skips the sleep and falls through to the timeout exception.
                    break;
                } else {
                    Thread.sleep(sleep);
                }
                // Each new query happens only after a sleep, so checks are spaced at least sleep
                // milliseconds apart.
                queryResp = openCaller.query(req);
            }
        } catch (OpenCallerException e) {
            throw new SpeedTranscriptionException(e.getCode(), e.getBodyJson());
        }
        // Reached only when every check found the task neither finished nor cancelled.
        throw new AwaitTimeOutException();
    }

    public OkHttpClient.Builder getClientBuilder() {
        // Returns the live builder, not a copy, so changes made through it affect later calls.
        return clientBuilder;
    }

    public String getCallBackUrl() {
        return callBackUrl;
    }

    public SpeedTranscriptionApi setCallBackUrl(String callBackUrl) {
        // Returns this so the setter can be chained right after the constructor.
        this.callBackUrl = callBackUrl;
        return this;
    }
}
