package com.quarorix.liblabclient;

import static org.junit.Assert.assertEquals;

import com.quarorix.liblabclient.type.PatateModeConfig;

import org.junit.Test;

public class LabClientTest {

    @Test
    public void devUrlEncodesUserNameButNotEndpoint() {
        System.setProperty("DEV", "true");
        User user = User.Build("a b@c.com");
        user.SetHostLab("IdentityLabHost");
        assertEquals("http://localhost:8080/identitylab/v2/user/a+b%40c.com/language/fr/", user.GetUrl("language/fr/"));
    }

    @Test
    public void patatePayloadIsOnOffFreqTtl() {
        PatateModeConfig config = new PatateModeConfig();
        config.setOnOff(1);
        config.setRefreshFreq(5);
        config.setTtl(10);
        assertEquals("1,5,10", config.toString());
    }
}
