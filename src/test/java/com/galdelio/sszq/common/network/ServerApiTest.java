package com.galdelio.sszq.common.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.User;

import org.junit.Test;

public class ServerApiTest extends ServerTestBase {

    @Test
    public void deviceSignInSavesTheUserAndItsToken() {
        Result result = new Result();
        ServerApi.getInstance().deviceSignIn("device-1", "phone", result);

        ErrorInfo info = result.get();
        assertEquals("success", info.getType());
        assertNotNull(NetworkManager.getAccessToken());
        assertEquals(((User) info.object).getUsername(), SSZQBaseApplication.getCurrentUser().getUsername());
    }
}
