/*
 * Declares the file sync calls: list, upload, download and existence check all report through the
 * given ResultCallback, and cancelRequest takes the tag of a pending request. Stub is the empty
 * Binder base that an implementation extends.
 */
package cloud.sdk.core;

import android.os.Binder;
import android.os.RemoteException;

public interface IFileSyncService {

    void getDataList(String sceneType, String token, int userId, int diseaseType, int version, ResultCallback callback) throws RemoteException;

    /**
     * The tests pass the local folder path as diseaseTypeName and the archive name as folderName,
     * and downloadSync gets the same path.
     */
    void uploadSync(String sceneType, String token, int userId, String diseaseTypeName, String folderName, boolean isFileId, String fileId, long fileSize, ResultCallback callback) throws RemoteException;

    void downloadSync(String sceneType, String token, String fileId, String versionMd5, String diseaseTypeName, ResultCallback callback) throws RemoteException;

    void checkFileExist(String sceneType, String token, int userId, String folderName, ResultCallback callback) throws RemoteException;

    boolean cancelRequest(String tag);

    abstract class Stub extends Binder implements IFileSyncService {
    }
}
