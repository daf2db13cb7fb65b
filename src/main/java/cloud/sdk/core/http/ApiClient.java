/*
 * Builds one shared Retrofit client for the cloud server and declares its endpoints as Rx
 * Observables. Account calls go through the instance methods here, while SyncManager reaches the
 * same client through the package-private api(). The base URL comes from the base_url string
 * resource through MyApplication's context, so that context must exist before the first call. Each
 * Observable is cold: no request is sent until it is subscribed.
 */
package cloud.sdk.core.http;

import com.google.gson.JsonObject;
import com.peldeno.cloudservice.MyApplication;
import com.peldeno.cloudservice.R;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public class ApiClient {

    /**
     * Account endpoints post form fields in the body. File endpoints put their arguments in the
     * query string, and upload also sends the raw zip as the body.
     */
    interface CloudApi {
        @FormUrlEncoded @POST("sendVerifyCode")
        Observable<JsonObject> sendVerifyCode(@Field("phone") String phone);

        @FormUrlEncoded @POST("login")
        Observable<JsonObject> login(@Field("account") String account, @Field("password") String password);

        @FormUrlEncoded @POST("register")
        Observable<JsonObject> register(@Field("account") String account, @Field("password") String password, @Field("code") String code, @Field("role") int role);

        @FormUrlEncoded @POST("checkToken")
        Observable<JsonObject> checkToken(@Field("userName") String userName, @Field("token") String token);

        @GET("getDataList")
        Observable<JsonObject> getDataList(@Query("sceneType") String sceneType, @Query("token") String token, @Query("userId") int userId, @Query("diseaseType") int diseaseType, @Query("version") int version);

        @POST("upload")
        Observable<JsonObject> upload(@Query("sceneType") String sceneType, @Query("token") String token, @Query("userId") int userId, @Query("name") String name, @Query("isFileId") boolean isFileId, @Query("fileId") String fileId, @Query("fileSize") long fileSize, @Body RequestBody zip);

        @Streaming @GET("download")
        Observable<ResponseBody> download(@Query("sceneType") String sceneType, @Query("token") String token, @Query("fileId") String fileId);

        @GET("checkFileExist")
        Observable<JsonObject> checkFileExist(@Query("sceneType") String sceneType, @Query("token") String token, @Query("userId") int userId, @Query("folderName") String folderName);
    }

    /**
     * Created on first use and then reused by every caller, so the base URL is fixed for the life
     * of the process.
     */
    private static CloudApi api;

    /**
     * Synchronized so that two threads calling at once can't build two clients. Retrofit rejects a
     * base URL without a trailing slash, and the relative paths above resolve against it.
     */
    static synchronized CloudApi api() {
        if (api == null) {
            api = new Retrofit.Builder()
                    .baseUrl(MyApplication.getContext().getString(R.string.base_url))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(CloudApi.class);
        }
        return api;
    }

    public Observable<JsonObject> sendVerifyCode(String phoneNumber) {
        return api().sendVerifyCode(phoneNumber);
    }

    public Observable<JsonObject> login(String account, String password) {
        return api().login(account, password);
    }

    public Observable<JsonObject> register(String account, String password, String verificationCode, int role) {
        return api().register(account, password, verificationCode, role);
    }

    public Observable<JsonObject> checkToken(String userName, String token) {
        return api().checkToken(userName, token);
    }
}
