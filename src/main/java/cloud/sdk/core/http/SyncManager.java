/*
 * Wraps the file endpoints of ApiClient's shared client and turns a zip File into an upload body.
 * Like ApiClient, it only builds Observables, which send nothing until subscribed.
 */
package cloud.sdk.core.http;

import com.google.gson.JsonObject;

import io.reactivex.Observable;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.io.File;

public class SyncManager {

    public Observable<JsonObject> getDataList(String sceneType, String token, int userId, int diseaseType, int version) {
        return ApiClient.api().getDataList(sceneType, token, userId, diseaseType, version);
    }

    public Observable<JsonObject> upload(String sceneType, String token, int userId, File zipFile, boolean isFileId, String fileId, long fileSize) {
        // OkHttp reads the file when it writes the body, not here, so the file must still exist
        // when the Observable is subscribed. Its name, for example notes.zip, is sent as the name
        // query.
        RequestBody zip = RequestBody.create(MediaType.parse("application/zip"), zipFile);
        return ApiClient.api().upload(sceneType, token, userId, zipFile.getName(), isFileId, fileId, fileSize, zip);
    }

    public Observable<ResponseBody> download(String sceneType, String token, String fileId) {
        return ApiClient.api().download(sceneType, token, fileId);
    }

    public Observable<JsonObject> checkFileExist(String sceneType, String token, int userId, String folderName) {
        return ApiClient.api().checkFileExist(sceneType, token, userId, folderName);
    }
}
