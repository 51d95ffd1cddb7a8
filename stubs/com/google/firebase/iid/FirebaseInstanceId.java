/*
 * Stand-in for Google's push service (Firebase instance id), which needs Google's servers. It
 * generates a push token once per install, keeps it in the app's own preferences and hands it out
 * through a completed Task.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    public static FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = ActivityThread.currentApplication().getSharedPreferences("instance_id", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).commit();
        }
        return new Task<InstanceIdResult>(new InstanceIdResult(token));
    }
}
