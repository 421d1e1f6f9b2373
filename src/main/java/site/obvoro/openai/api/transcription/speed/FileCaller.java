/*
 * Uploads a file to the service that speed transcription reads from, either whole through
 * fileUpload or in slices through fileInit, one filePartUpload per slice, then fileUploadComplete.
 * The upload_id that fileInit returns must be passed to every slice upload and to complete, and
 * the file's URL comes back from fileUpload or fileUploadComplete. Whole-file and slice uploads go
 * as multipart forms, init and complete as JSON. All of them pass through OpenCaller.post, which
 * signs them with header authentication and throws OpenCallerException on an HTTP error or a
 * non-zero code.
 */
package site.obvoro.openai.api.transcription.speed;

import java.io.IOException;

import com.fasterxml.jackson.core.type.TypeReference;

import lombok.Builder;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

@Builder
class FileCaller {
    private final String apiKey;
    private final String apiSecret;
    private final OkHttpClient client;
    private final String urlPrefix;

    FileResp<FileResp.UploadData> fileUpload(FileReq.Upload req) throws IOException {
        // Giving the data part a file name makes it a file part; RequestBody.create is given no
        // media type here.
        var body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("app_id", req.getAppId())
                .addFormDataPart("request_id", req.getRequestId())
                .addFormDataPart("data", req.getFileName(), RequestBody.create(req.getData()))
                .build();
        // The empty anonymous TypeReference takes its type from the return type,
        // FileResp<UploadData>, so Jackson reads data into UploadData rather than a map.
        return post("/upload", body, new TypeReference<>() {});
    }

    FileResp<FileResp.InitData> fileInit(FileReq.Init req) throws IOException {
        return post("/mpupload/init", req, new TypeReference<>() {});
    }

    /**
     * Typed Void because this call's answer carries no data to keep.
     */
    FileResp<Void> filePartUpload(FileReq.PartUpload req) throws IOException {
        // The slice number is sent as a text field and doubles as the data part's file name,
        // because a part needs a file name to be sent as a file.
        var body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("app_id", req.getAppId())
                .addFormDataPart("request_id", req.getRequestId())
                .addFormDataPart("upload_id", req.getUploadId())
                .addFormDataPart("slice_id", String.valueOf(req.getSliceId()))
                .addFormDataPart("data", String.valueOf(req.getSliceId()), RequestBody.create(req.getData()))
                .build();
        return post("/mpupload/upload", body, new TypeReference<>() {});
    }

    FileResp<FileResp.UploadData> fileUploadComplete(FileReq.Complete req) throws IOException {
        return post("/mpupload/complete", req, new TypeReference<>() {});
    }

    private <R extends OpenResp<?>> R post(String path, Object body, TypeReference<R> type) throws IOException {
        return OpenCaller.post(client, apiKey, apiSecret, urlPrefix + path, body, type);
    }
}
