/*
 * Declares the account calls a bound client makes. Each request hands its outcome to the given
 * ResultCallback instead of returning it, and cancelRequest takes the tag of a pending request.
 * Stub is the empty Binder base that an implementation extends so onBind can return it.
 */
package cloud.sdk.core;

import android.os.Binder;
import android.os.RemoteException;

public interface IAccountService {

    void sendVerifyCode(String phoneNumber, ResultCallback callback) throws RemoteException;

    void login(String account, String password, ResultCallback callback) throws RemoteException;

    void register(String account, String password, String verificationCode, int role, ResultCallback callback) throws RemoteException;

    void checkToken(String userName, String token, ResultCallback callback) throws RemoteException;

    boolean cancelRequest(String tag);

    abstract class Stub extends Binder implements IAccountService {
    }
}
