/*
 * Screen that only asks for storage access. Callers outside an activity open it with start, and it
 * closes once the user answers.
 */
package com.peldeno.cloudservice.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

/** Des：申请存储权限，用户应答后关闭 */
public class MainActivity extends Activity {

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as a service, start this screen;
     * without it, Android refuses the launch.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        finish();
    }
}
