/*
 * call wraps a single request with a ten-second wait. Both call and await return quietly on
 * timeout, leaving success and error null.
 */
package com.peldeno.cloudservice;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cloud.sdk.core.ResultCallback;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;

/** A ResultCallback that keeps its answer; await runs the main looper until the answers come. */
public class Answer implements ResultCallback {

    public interface Call {
        void make(Answer answer) throws Exception;
    }

    /**
     * Both stay null while the answer is pending, and await counts an Answer with both null as
     * unanswered.
     */
    public String success;
    public String error;

    @Override
    public void onSuccess(String result) {
        success = result;
    }

    @Override
    public void onError(String error) {
        this.error = error;
    }

    public static Answer call(Call call) throws Exception {
        Answer answer = new Answer();
        call.make(answer);
        await(List.of(answer), 10000);
        return answer;
    }

    public static void await(List<Answer> answers, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (answers.stream().anyMatch(a -> a.success == null && a.error == null) && System.currentTimeMillis() < end) {
            // Runs the callbacks posted to the paused main looper, then sleeps briefly so the
            // network threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Throws if success is null, for example after a timeout or an error answer.
     */
    public JsonObject data() {
        return new Gson().fromJson(success, JsonObject.class).getAsJsonObject("data");
    }

    /**
     * Reads the message field of the error JSON.
     */
    public String message() {
        return new Gson().fromJson(error, JsonObject.class).get("message").getAsString();
    }
}
