/*
 * Exposes cloud sync operations to bound clients through the AIDL stub from onBind: listing data,
 * checking whether a folder exists remotely, uploading a local folder as a zip, and downloading an
 * archive that replaces a local folder. Every stub method validates its arguments in order and
 * reports the first failure as a status -1 JSON error through the callback. Otherwise it runs a
 * SyncManager call on the io scheduler and delivers the mapped result on the main thread under a
 * "<token>-<action>" tag that cancelRequest can dispose. Upload and download first require storage
 * permissions. Downloaded bytes pass through saveSyncArchive, which verifies an MD5, backs up the
 * target folder and unpacks over it.
 */
package com.peldeno.cloudservice.service;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.core.content.ContextCompat;

import cloud.sdk.core.IFileSyncService.Stub;
import cloud.sdk.core.ResultCallback;
import cloud.sdk.core.http.SyncManager;
import cloud.sdk.core.http.helper.ParamChecker;
import cloud.sdk.core.http.helper.RxHelper;
import cloud.sdk.core.util.FileHashUtils;
import cloud.sdk.core.util.FileUtils;
import cloud.sdk.core.util.ZipUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.peldeno.cloudservice.R;
import com.peldeno.cloudservice.bean.ResponseErrorBean;
import com.peldeno.cloudservice.ui.MainActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;

import okhttp3.ResponseBody;

public class FileSyncService extends Service {

    /**
     * One SyncManager and one Gson are created per service instance and shared by all stubs bound
     * to it.
     */
    private SyncManager syncManager;
    private Gson gson;

    public FileSyncService(){
        syncManager = new SyncManager();
        gson = new Gson();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new SyncStub();
    }

    public class SyncStub extends Stub{

        @Override
        public void getDataList(String sceneType, String token, int userId, int diseaseType, int version, ResultCallback callback) throws RemoteException {
            // Only the two strings are checked, and userId, diseaseType and version are forwarded
            // as given.
            if (ParamChecker.isEmpty(sceneType)) {
                ResponseErrorBean responseError = new ResponseErrorBean(-1, getString(R.string.token_hint));
                callback.onError(gson.toJson(responseError));
                return;
            }

            if (ParamChecker.isEmpty(token)) {
                ResponseErrorBean responseError = new ResponseErrorBean(-1, getString(R.string.account_hint));
                callback.onError(gson.toJson(responseError));
                return;
            }

            // The tag is "<token>-getDataList", e.g. "abc-getDataList" for token "abc".
            syncManager.getDataList(sceneType, token, userId, diseaseType, version)
                    .subscribeOn(Schedulers.io())
                    .map(RxHelper.resultMapper())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(RxHelper.createObserver(String.format("%s-%s", token, "getDataList"), callback));
        }

        @Override
        public void uploadSync(String sceneType, String token, int userId, String diseaseTypeName, String folderName, boolean isFileId, String fileId, long fileSize, ResultCallback callback) throws RemoteException {
            // Permission is checked before any argument. When it is missing, the callback has
            // already received its error, so the method only returns.
            if (checkStoragePermission(callback)) return;

            if (ParamChecker.isEmpty(sceneType)) {
                ResponseErrorBean responseError = new ResponseErrorBean(-1, getString(R.string.token_hint));
                callback.onError(gson.toJson(responseError));
                return;
            }

            if (ParamChecker.isEmpty(token)) {
                ResponseErrorBean responseError = new ResponseErrorBean(-1, getString(R.string.account_hint));
                callback.onError(gson.toJson(responseError));
                return;
            }

            if (ParamChecker.isEmpty(diseaseTypeName)) {
                ResponseErrorBean responseError = new ResponseErrorBean(-1, getString(R.string.diseases_hint));
                callback.onError(gson.toJson(responseError));
                return;
            }

            if (ParamChecker.isEmpty(folderName)) {
                ResponseErrorBean responseError = new ResponseErrorBean(-1, getString(R.string.import_folder_path));
                callback.onError(gson.toJson(responseError));
                return;
            }

            // fileId is required only when isFileId is true; otherwise it may be empty and is
            // still forwarded unchanged.
            if(isFileId){
                if (ParamChecker.isEmpty(fileId)) {
                    ResponseErrorBean responseError = new ResponseErrorBean(-1, getString(R.string.file_parameters_check, "FileId"));
                    callback.onError(gson.toJson(responseError));
                    return;
                }
            }

            boolean isCreatedZip = false;
            // The archive goes in the app's external files directory and is named after
            // folderName, e.g. "scan01" gives "<files dir>/scan01.zip". Any old file at that path
            // is deleted first, so the zip is built fresh.
            String zipPath = getExternalFilesDir(null) + File.separator +  folderName + ".zip";
            try {
                File zipFile = new File(zipPath);
                if(zipFile.exists())
                    zipFile.delete();

                // The entries zipped are the children of the directory at diseaseTypeName.
                // listFiles gives null when that path is not a directory or cannot be read, which
                // leaves isCreatedZip false.
                File[] files = new File(diseaseTypeName).listFiles();
                isCreatedZip = files != null && ZipUtils.zip(Arrays.asList(files), zipFile);
            } catch (IOException e) {
                e.printStackTrace();
                isCreatedZip = false;
            }

            // A null listing, a failed zip and an IOException all end here with the diseases_hint
            // error, and no upload starts.
            if(!isCreatedZip) {
                callback.onError(gson.toJson(new ResponseErrorBean(-1, getString(R.string.diseases_hint))));
                return;
            }
            File zipFile = new File(zipPath);
            // The zip is reopened by path. fileSize is the caller's value, not measured from this
            // file.
            syncManager.upload(sceneType, token, userId, zipFile, isFileId, fileId, fileSize)
                    .subscribeOn(Schedulers.io())
                    .map(RxHelper.resultMapper())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(RxHelper.createObserver(String.format("%s-%s", token, "upload"), callback));
        }

        @Override
        public void downloadSync(String sceneType, String token, String fileId, String versionMd5, String diseaseTypeName, ResultCallback callback) throws RemoteException {
            if (checkStoragePermission(callback)) return;

            if (ParamChecker.isEmpty(sceneType)) {
                ResponseErrorBean responseError = new ResponseErrorBean(-1, getString(R.string.token_hint));
                callback.onError(gson.toJson(responseError));
                return;
            }

            if (ParamChecker.isEmpty(token)) {
                ResponseErrorBean responseError = new ResponseErrorBean(-1, getString(R.string.account_hint));
                callback.onError(gson.toJson(responseError));
                return;
            }

            if (ParamChecker.isEmpty(fileId)) {
                ResponseErrorBean responseError = new ResponseErrorBean(-1, getString(R.string.file_parameters_check, "FileId"));
                callback.onError(gson.toJson(responseError));
                return;
            }

            if (ParamChecker.isEmpty(diseaseTypeName)) {
                ResponseErrorBean responseError = new ResponseErrorBean(-1, getString(R.string.diseases_hint));
                callback.onError(gson.toJson(responseError));
                return;
            }

            // The download yields the raw response body. The first map saves it before observeOn,
            // so the disk work runs on the io thread and never on the main thread.
            syncManager.download(sceneType, token, fileId)
                    .subscribeOn(Schedulers.io())
                    .map(new Function<ResponseBody, JsonObject>() {
                        @Override
                        public JsonObject apply(ResponseBody responseBody) {
                            boolean isSaved = saveSyncArchive(responseBody, versionMd5, diseaseTypeName);

                            JsonObject result = new JsonObject();
                            // Builds a status/info object, with 0 and empty info on success and -1
                            // with a failure message otherwise, which then goes through
                            // RxHelper.resultMapper like the other chains.
                            result.addProperty("status", isSaved ? 0 : -1);
                            result.addProperty("info", isSaved ? "" : "同步下载失败");
                            return result;
                        }
                    })
                    .map(RxHelper.resultMapper())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(RxHelper.createObserver(String.format("%s-%s", token, "download"), callback));
        }

        @Override
        public void checkFileExist(String sceneType, String token, int userId, String folderName, ResultCallback callback) throws RemoteException {
            if (ParamChecker.isEmpty(sceneType)) {
                ResponseErrorBean responseError = new ResponseErrorBean(-1, getString(R.string.token_hint));
                callback.onError(gson.toJson(responseError));
                return;
            }

            if (ParamChecker.isEmpty(token)) {
                ResponseErrorBean responseError = new ResponseErrorBean(-1, getString(R.string.account_hint));
                callback.onError(gson.toJson(responseError));
                return;
            }

            if (ParamChecker.isEmpty(folderName)) {
                ResponseErrorBean responseError = new ResponseErrorBean(-1, getString(R.string.import_folder_path));
                callback.onError(gson.toJson(responseError));
                return;
            }

            syncManager.checkFileExist(sceneType, token, userId, folderName)
                    .subscribeOn(Schedulers.io())
                    .map(RxHelper.resultMapper())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(RxHelper.createObserver(String.format("%s-%s", token, "checkFileExist"), callback));
        }

        @Override
        public boolean cancelRequest(String tag) {
            // Same lookup as in AccountService: disposes the request under tag if it is still
            // active, and returns true in every case.
            Map<String, Disposable> requestQueue = RxHelper.getDisposables();
            if (requestQueue.containsKey(tag)) {
                Disposable disposable = requestQueue.get(tag);
                if (disposable != null && !disposable.isDisposed())
                    disposable.dispose();
            }
            return true;
        }
    }

    /**
     * synchronized because every call uses the same fixed sync.zip path, so concurrent downloads
     * write and hash it one at a time. Returns true only when the MD5 matches, any needed backup
     * succeeds and unpacking returns without throwing.
     */
    private synchronized boolean saveSyncArchive(ResponseBody responseBody, String versionMd5, String diseaseTypeName){
        boolean isCopied = false;
        File zipFile = new File(getExternalFilesDir(null) + File.separator + "sync.zip");
        if(zipFile.exists())
            zipFile.delete();

        InputStream is = null;
        OutputStream os = null;
        try {
            byte[] buff = new byte[1024 * 4];
            is = responseBody.byteStream();
            os = new FileOutputStream(zipFile);

            // Copies the body in chunks of at most 4096 bytes until read returns -1. For example,
            // a 10000-byte body may arrive as 4096, 4096 and 1808 bytes.
            for(;;){
                int size = is.read(buff);
                if(size == -1) break;
                os.write(buff, 0, size);
            }

            os.flush();
            String fileMD5 =  FileHashUtils.getMd5(zipFile);
            // On an MD5 mismatch the target folder is left untouched and the result stays false.
            if(versionMd5.equals(fileMD5)){
                //先备份diseaseTypeName文件夹，再删除并解压覆盖
                File diseaseTypeFile = new File(diseaseTypeName);
                boolean isBackup = true;
                // A backup is made only when the target exists; a missing folder counts as backed
                // up and is created by unzip. The backup goes to "<backup dir>/<folder name>.zip"
                // and replaces any older one.
                if(diseaseTypeFile.exists()){
                    String backupZip = getExternalFilesDir("backup") + File.separator
                            + diseaseTypeFile.getName() + ".zip";
                    File backupZipFile = new File(backupZip);
                    if(backupZipFile.exists())
                        backupZipFile.delete();
                    isBackup = ZipUtils.zip(diseaseTypeName, backupZip);
                }

                // The old folder is deleted only after the backup succeeds, and isCopied is set
                // once unzip returns without throwing.
                if(isBackup){
                    FileUtils.delete(diseaseTypeFile);
                    ZipUtils.unzip(zipFile, diseaseTypeFile);
                    isCopied = true;
                }
            }

        } catch (IOException e) {
            // An IOException during copy, hashing, backup or unpacking yields false. A failure
            // while closing either stream also forces false, even after the folder was replaced.
            isCopied = false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    isCopied = false;
                }
            }

            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    isCopied = false;
                }
            }
        }
        return isCopied;
    }

    /**
     * Returns true when the caller must stop. On API levels above KITKAT, if either storage
     * permission is missing, it sends a status -1 error under an "info" key rather than
     * ResponseErrorBean's "message" and calls MainActivity.start with this service. On KITKAT and
     * below it always returns false.
     */
    private boolean checkStoragePermission(ResultCallback callback){
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                try {
                    JsonObject map = new JsonObject();
                    map.addProperty("status", -1);
                    map.addProperty("info", "Please allow permissions.");
                    // A RemoteException from the callback is only printed; the activity is still
                    // started and true is returned.
                    callback.onError(new Gson().toJson(map));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                MainActivity.start(this);
                return true;
            }
        }
        return false;
    }
}
