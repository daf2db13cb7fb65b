/*
 * Turns the call property into method calls on the two bound services, finding each method by name
 * through reflection. After all calls are made, it waits up to five seconds in total for their
 * callbacks.
 */
package com.peldeno.cloudservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cloud.sdk.core.ResultCallback;

import com.peldeno.cloudservice.service.AccountService;
import com.peldeno.cloudservice.service.FileSyncService;
import com.peldeno.cloudservice.service.FileSyncServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.lang.reflect.Method;
import java.util.*;

/** The start's client: binds the services, makes the calls of -Dcall in order and prints the answers (README). */
@RunWith(RobolectricTestRunner.class)
public class Client {

    @Test
    public void call() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FileSyncServiceTest.STORAGE);
        List<Object> services = List.of(
                Robolectric.buildService(AccountService.class).create().get().onBind(new Intent()),
                Robolectric.buildService(FileSyncService.class).create().get().onBind(new Intent()));
        Map<String, Answer> answers = new LinkedHashMap<>();
        calls:
        for (String call : System.getProperty("call", "").trim().split("\\s*;\\s*")) {
            String[] words = call.split("\\s+");
            // The first method named words[0] wins, AccountService's before FileSyncService's, so
            // cancelRequest always reaches the account service. An empty property gives one empty
            // call, which matches nothing.
            for (Object service : services) {
                for (Method method : service.getClass().getMethods()) {
                    if (!method.getName().equals(words[0])) continue;
                    Class<?>[] types = method.getParameterTypes();
                    Object[] args = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        // Missing words and the literal "" become an empty string. An empty word
                        // for an int or long parameter throws NumberFormatException.
                        String word = i + 1 < words.length && !words[i + 1].equals("\"\"") ? words[i + 1] : "";
                        // Answers are keyed by call text, so repeating the same call shares one
                        // Answer and prints once.
                        args[i] = types[i] == ResultCallback.class ? answers.computeIfAbsent(call, c -> new Answer())
                                : types[i] == int.class ? Integer.valueOf(word) : types[i] == long.class ? Long.valueOf(word)
                                : types[i] == boolean.class ? (Object) Boolean.valueOf(word) : word;
                    }
                    Object result = method.invoke(service, args);
                    // Void methods return null, so only values such as cancelRequest's boolean are
                    // printed here.
                    if (result != null) System.out.println(call + " -> " + result);
                    continue calls;
                }
            }
            System.out.println(call + ": no such call");
        }
        Answer.await(new ArrayList<>(answers.values()), 5000);
        answers.forEach((call, a) -> System.out.println(call + " -> " + (a.success != null ? "onSuccess " + a.success
                : a.error != null ? "onError " + a.error : "no answer")));
    }
}
