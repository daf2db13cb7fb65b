/*
 * Carries a request's outcome back as a string, through onSuccess or onError.
 */
package cloud.sdk.core;

import android.os.RemoteException;

public interface ResultCallback {

    void onSuccess(String result) throws RemoteException;

    void onError(String error) throws RemoteException;
}
