/*
 * Exposes account operations to bound clients through the AIDL stub returned by onBind:
 * verification codes, login, registration and token checks. Each stub method checks its string
 * arguments in order, and on the first empty one sends a status -1 ResponseErrorBean as JSON
 * through callback.onError and returns. Otherwise it calls the matching ApiClient method on the io
 * scheduler and maps the result with RxHelper.resultMapper. It then delivers the result on the
 * main thread through an observer tagged "<value>-<action>". cancelRequest disposes the
 * subscription stored under such a tag in RxHelper's shared map.
 */
package com.peldeno.cloudservice.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import cloud.sdk.core.IAccountService.Stub;
import cloud.sdk.core.ResultCallback;
import cloud.sdk.core.http.ApiClient;
import cloud.sdk.core.http.helper.ParamChecker;
import cloud.sdk.core.http.helper.RxHelper;

import com.google.gson.Gson;
import com.peldeno.cloudservice.R;
import com.peldeno.cloudservice.bean.ResponseErrorBean;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

/**
 * Des：登录注册相关的aidl实现服务
 */
public class AccountService extends Service {

    /**
     * One client and one Gson are built per service instance and shared by every stub bound to it.
     */
    private ApiClient requestHelper;
    private Gson gson;

    public AccountService() {
        requestHelper = new ApiClient();
        gson = new Gson();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A fresh stub is returned for each bind, but all stubs share the service's requestHelper
        // and gson.
        return new AccountStub();
    }

    /**
     * Non-static so it can call the service's getString for localized error messages and reach the
     * service's fields.
     */
    public class AccountStub extends Stub {

        @Override
        public void sendVerifyCode(String phoneNumber, ResultCallback callback) throws RemoteException {
            // Validation errors reach the callback synchronously on the calling binder thread, and
            // the method returns without subscribing to anything.
            if (ParamChecker.isEmpty(phoneNumber)) {
                ResponseErrorBean responseError = new ResponseErrorBean(-1, getString(R.string.account_hint));
                callback.onError(gson.toJson(responseError));
                return;
            }
            // subscribeOn moves the network call off the binder thread and observeOn runs the
            // callback on the main thread, so the method returns as soon as the subscription is
            // made. The tag joins the phone number and "verifyCode", e.g. "12345-verifyCode".
            requestHelper.sendVerifyCode(phoneNumber)
                    .subscribeOn(Schedulers.io())
                    .map(RxHelper.resultMapper())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(RxHelper.createObserver(String.format("%s-%s", phoneNumber, "verifyCode"), callback));
        }

        @Override
        public void login(String account, String password, ResultCallback callback) throws RemoteException {
            // Account is checked before password, so when both are empty only the account message
            // is sent. A successful call is tagged like "user1-login".
            if (ParamChecker.isEmpty(account)) {
                ResponseErrorBean responseError = new ResponseErrorBean(-1, getString(R.string.account_hint));
                callback.onError(gson.toJson(responseError));
                return;
            }

            if (ParamChecker.isEmpty(password)) {
                ResponseErrorBean responseError = new ResponseErrorBean(-1, getString(R.string.pwd_hint));
                callback.onError(gson.toJson(responseError));
                return;
            }

            requestHelper.login(account, password)
                    .subscribeOn(Schedulers.io())
                    .map(RxHelper.resultMapper())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(RxHelper.createObserver(String.format("%s-%s", account, "login"), callback));
        }

        @Override
        public void register(String account, String password, String verificationCode, int role, ResultCallback callback) throws RemoteException {
            if (ParamChecker.isEmpty(account)) {
                ResponseErrorBean responseError = new ResponseErrorBean(-1, getString(R.string.account_hint));
                callback.onError(gson.toJson(responseError));
                return;
            }

            if (ParamChecker.isEmpty(password)) {
                ResponseErrorBean responseError = new ResponseErrorBean(-1, getString(R.string.pwd_hint));
                callback.onError(gson.toJson(responseError));
                return;
            }

            // Only the three strings are validated, and role is forwarded as given.
            if (ParamChecker.isEmpty(verificationCode)) {
                ResponseErrorBean responseError = new ResponseErrorBean(-1, getString(R.string.verification_hint));
                callback.onError(gson.toJson(responseError));
                return;
            }

            requestHelper.register(account, password, verificationCode, role)
                    .subscribeOn(Schedulers.io())
                    .map(RxHelper.resultMapper())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(RxHelper.createObserver(String.format("%s-%s", account, "register"), callback));
        }

        @Override
        public void checkToken(String userName, String token, ResultCallback callback) throws RemoteException {
            if (ParamChecker.isEmpty(userName)) {
                ResponseErrorBean responseError = new ResponseErrorBean(-1, getString(R.string.token_hint));
                callback.onError(gson.toJson(responseError));
                return;
            }

            if (ParamChecker.isEmpty(token)) {
                ResponseErrorBean responseError = new ResponseErrorBean(-1, getString(R.string.account_hint));
                callback.onError(gson.toJson(responseError));
                return;
            }

            // This tag is built from the token rather than the user name, so the caller cancels it
            // with "<token>-checkToken".
            requestHelper.checkToken(userName, token)
                    .subscribeOn(Schedulers.io())
                    .map(RxHelper.resultMapper())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(RxHelper.createObserver(String.format("%s-%s", token, "checkToken"), callback));
        }

        @Override
        public boolean cancelRequest(String tag) {
            // Tags are looked up in RxHelper's shared map in the same "<value>-<action>" form
            // passed to createObserver. An unknown tag or an already disposed request changes
            // nothing.
            Map<String, Disposable> requestQueue = RxHelper.getDisposables();
            if (requestQueue.containsKey(tag)) {
                Disposable disposable = requestQueue.get(tag);
                if (disposable != null && !disposable.isDisposed()) {
                    disposable.dispose();
                }
            }
            // Returns true whether or not a request was found or disposed.
            return true;
        }
    }
}
