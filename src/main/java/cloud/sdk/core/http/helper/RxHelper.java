/*
 * Connects Rx requests to ResultCallbacks. resultMapper turns a server JSON into a success string
 * or an exception, and createObserver forwards either one to the callback. While it runs, each
 * observer is registered by tag in the shared map so that it can be found and disposed.
 */
package cloud.sdk.core.http.helper;

import android.os.RemoteException;

import cloud.sdk.core.ResultCallback;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.peldeno.cloudservice.bean.ResponseErrorBean;
import com.peldeno.cloudservice.http.base.SouthCloudException;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RxHelper {

    /**
     * Maps each tag to its running request. A second request with the same tag replaces the first
     * entry.
     */
    private static final Map<String, Disposable> disposables = new ConcurrentHashMap<>();

    public static Map<String, Disposable> getDisposables() {
        return disposables;
    }

    public static Function<JsonObject, String> resultMapper() {
        return result -> {
            // Status 0 passes the whole response on as text. Any other status throws, and Rx
            // delivers that exception, carrying the info text, to onError.
            if (result.get("status").getAsInt() == 0) return result.toString();
            throw new SouthCloudException(result.get("info").getAsString());
        };
    }

    public static DisposableObserver<String> createObserver(String tag, ResultCallback callback) {
        return new DisposableObserver<String>() {
            @Override
            protected void onStart() {
                disposables.put(tag, this);
            }

            @Override
            public void onNext(String result) {
                try {
                    callback.onSuccess(result);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                // remove(tag, this) drops the entry only while it still maps to this observer, so
                // a newer request under the same tag stays cancellable.
                disposables.remove(tag, this);
                try {
                    // The error is sent as JSON built from code -1 and the exception's message.
                    callback.onError(new Gson().toJson(new ResponseErrorBean(-1, e.getMessage())));
                } catch (RemoteException re) {
                    re.printStackTrace();
                }
            }

            @Override
            public void onComplete() {
                disposables.remove(tag, this);
            }
        };
    }
}
