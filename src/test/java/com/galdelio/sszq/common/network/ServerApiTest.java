/*
 * Checks ServerApi's sign-up and sign-in calls against ServerTestBase's server. Device sign-in and
 * SMS sign-up store the user and the access token themselves, while SMS and password sign-in
 * return the raw JSON reply for the caller to store. Wrong credentials come back as the server's
 * error type in ErrorInfo. SMS codes are requested through getSMSCode first and read back with
 * server.lastSmsCode.
 */
package com.galdelio.sszq.common.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.User;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.litepal.crud.DataSupport;

public class ServerApiTest extends ServerTestBase {

    @Test
    public void deviceSignInSavesTheUserAndItsToken() {
        Result result = new Result();
        ServerApi.getInstance().deviceSignIn("device-1", "phone", result);

        ErrorInfo info = result.get();
        assertEquals("success", info.getType());
        assertNotNull(NetworkManager.getAccessToken());
        // info.object holds the signed-in User, which must match the current user the call set.
        assertEquals(((User) info.object).getUsername(), SSZQBaseApplication.getCurrentUser().getUsername());
    }

    @Test
    public void signUpWithTheSmsCodeSavesTheUserAndItsToken() {
        String smsId = smsCode("13800000009", "sign_up");

        // in the order SignActivity passes them
        Result result = new Result();
        // The sms id comes from getSMSCode, the code from the server's record of the last one sent
        // to that phone.
        ServerApi.getInstance().signup("13800000009", "newpass1", smsId, server.lastSmsCode("13800000009"),
                "device-2", "phone", "", result);

        assertEquals("success", result.get().getType());
        assertNotNull(NetworkManager.getAccessToken());
        assertEquals("13800000009", SSZQBaseApplication.getCurrentUser().getUsername());
        // findLast takes the most recently saved User, which must be the new account.
        assertEquals("13800000009", DataSupport.findLast(User.class).getMobile_phone());
    }

    @Test
    public void smsSignInHandsBackTheUserAndAToken() {
        String smsId = smsCode("13800000002", "sign_in");

        Result result = new Result();
        ServerApi.getInstance().signByCode("13800000002", smsId, server.lastSmsCode("13800000002"), "device-3", "phone", result);

        assertSignedIn(result.get(), "Bob");
    }

    @Test
    public void passwordSignInHandsBackTheUserAndAToken() {
        Result result = new Result();
        ServerApi.getInstance().loginByPwd("13800000001", "secret123", "device-4", "phone", result);

        assertSignedIn(result.get(), "Alice");
    }

    @Test
    public void aWrongPasswordOrSmsCodeComesBackAsTheServersError() {
        Result password = new Result();
        ServerApi.getInstance().loginByPwd("13800000001", "wrong-pass", "device-5", "phone", password);
        assertEquals("invalid_password", password.get().getType());

        String smsId = smsCode("13800000002", "sign_in");
        Result code = new Result();
        // Appending a digit makes a code that cannot match the one sent.
        ServerApi.getInstance().signByCode("13800000002", smsId, server.lastSmsCode("13800000002") + "0", "device-5", "phone", code);
        assertEquals("sms_verify_code_wrong", code.get().getType());
    }

    /**
     * Requests a code of the given type and returns the sms id from info.object, failing the test
     * unless the reply is success.
     */
    private static String smsCode(String phone, String type) {
        Result result = new Result();
        ServerApi.getInstance().getSMSCode(phone, type, result);
        ErrorInfo info = result.get();
        assertEquals("success", info.getType());
        return (String) info.object;
    }

    /** These wrappers hand the reply to the sign-in screen, which saves user and token itself. */
    private static void assertSignedIn(ErrorInfo info, String nickname) {
        assertEquals("success", info.getType());
        JsonObject reply = (JsonObject) info.object;
        // The nested user object is parsed with the app's Gson, as the sign-in screen would do.
        User user = NetworkManager.getGson().fromJson(reply.getAsJsonObject("user"), User.class);
        assertEquals(nickname, user.getNickname());
        assertNotNull(reply.get("access_token").getAsString());
    }
}
