/*
 * Tests the account service end to end against the in-process CloudServer. Each test binds a fresh
 * service, and login() chains sendVerifyCode, register with the code the server recorded, and
 * login. The server's state lasts for the whole JVM, so each test gets its own phone number.
 */
package com.peldeno.cloudservice.service;

import static com.peldeno.cloudservice.Answer.call;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import cloud.sdk.core.IAccountService;
import cloud.stub.CloudServer;

import com.google.gson.JsonObject;
import com.peldeno.cloudservice.Answer;
import com.peldeno.cloudservice.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountServiceTest {

    /**
     * Shared across instances so that each test's phone differs: the first test gets 13900001, the
     * next 13900002, and the tenth 139000010.
     */
    static int accounts;
    String phone = "1390000" + ++accounts;
    IAccountService service;

    @Before
    public void bind() throws Exception {
        // The port comes from base_url, so the server listens where the client sends. start does
        // nothing if the server is already running.
        CloudServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url)).getPort());
        service = (IAccountService) Robolectric.buildService(AccountService.class).create().get().onBind(new Intent());
    }

    /**
     * Registers the test's phone with password secret and role 1.
     */
    Answer register(String code) throws Exception {
        return call(a -> service.register(phone, "secret", code, 1, a));
    }

    JsonObject login() throws Exception {
        call(a -> service.sendVerifyCode(phone, a));
        register(CloudServer.codes.get(phone));
        return call(a -> service.login(phone, "secret", a)).data();
    }

    @Test
    public void sendVerifyCodeSendsACode() throws Exception {
        assertNotNull(call(a -> service.sendVerifyCode(phone, a)).success);
        assertTrue(CloudServer.codes.get(phone).matches("\\d{6}"));
    }

    @Test
    public void registerTakesOnlyTheSentCode() throws Exception {
        call(a -> service.sendVerifyCode(phone, a));
        // A code with a leading x must be rejected before the real code is accepted.
        assertEquals("wrong verification code", register("x" + CloudServer.codes.get(phone)).message());
        assertTrue(register(CloudServer.codes.get(phone)).data().get("userId").getAsInt() > 0);
    }

    @Test
    public void loginAnswersTokenAndUserIdForTheRightPassword() throws Exception {
        JsonObject user = login();
        assertTrue(user.has("token") && user.get("userId").getAsInt() > 0);
        // A second login with another password must fail.
        assertEquals("wrong account or password", call(a -> service.login(phone, "wrong", a)).message());
    }

    @Test
    public void checkTokenAcceptsOnlyTheUsersToken() throws Exception {
        String token = login().get("token").getAsString();
        assertNotNull(call(a -> service.checkToken(phone, token, a)).success);
        // Appending a digit makes a token that the server never issued.
        assertEquals("invalid token", call(a -> service.checkToken(phone, token + "0", a)).message());
    }

    @Test
    public void cancelRequestStopsTheAnswer() throws Exception {
        Answer answer = new Answer();
        service.login(phone, "secret", answer);
        // The tag is the account plus -login. After disposal, neither callback may run within one
        // second.
        assertTrue(service.cancelRequest(phone + "-login"));
        Answer.await(List.of(answer), 1000);
        assertNull(answer.success);
        assertNull(answer.error);
    }

    @Test
    public void emptyFieldAnswersItsHint() throws Exception {
        // The expected message is the pwd_hint string resource, not a server answer.
        String pwdHint = RuntimeEnvironment.getApplication().getString(R.string.pwd_hint);
        assertEquals(pwdHint, call(a -> service.login(phone, "", a)).message());
    }
}
