package com.quarorix.liblabclient;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LabClientTest {

    @Test
    public void devUrlEncodesUserNameButNotEndpoint() {
        System.setProperty("DEV", "true");
        User user = User.Build("a b@c.com");
        user.SetHostLab("IdentityLabHost");
        assertEquals("http://localhost:8080/identitylab/v2/user/a+b%40c.com/language/fr/", user.GetUrl("language/fr/"));
    }
}
