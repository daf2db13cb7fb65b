/*
 * Stores the running Application in a static field during onCreate, so getContext returns null
 * before that and the application afterwards.
 */
package com.peldeno.cloudservice;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {

    public static MyApplication instance;

    public static Context getContext(){
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

}
