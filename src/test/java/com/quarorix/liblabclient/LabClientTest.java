/*
 * Checks two things of the lab client's User: the development URL built for an endpoint, and that
 * repeated requests against CloudStandIn leave no file descriptors behind.
 */
package com.quarorix.liblabclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import standin.cloud.CloudStandIn;

public class LabClientTest {

    @Test
    public void devUrlEncodesUserNameButNotEndpoint() {
        System.setProperty("DEV", "true");
        User user = User.Build("a b@c.com");
        user.SetHostLab("IdentityLabHost");
        // The space becomes + and @ becomes %40 in the user name, while the endpoint's slash is
        // kept as given.
        assertEquals("http://localhost:8080/identitylab/v2/user/a+b%40c.com/language/fr/", user.GetUrl("language/fr/"));
    }

    @Test
    public void requestsLeaveNoConnectionOpen() throws Exception {
        System.setProperty("DEV", "true");
        CloudStandIn.start();
        try {
            CloudStandIn.createUser("lab@mail.example", "secret1");
            User user = User.Build("lab@mail.example", "lab@mail.example", "secret1");
            user.Get();
            int before = new File("/proc/self/fd").list().length;
            for (int i = 0; i < 100; i++) {
                user.Get();
            }
            int opened = new File("/proc/self/fd").list().length - before;
            // One leak per request would add 100; the bound of 20 leaves room for unrelated
            // descriptors opened meanwhile.
            assertTrue(opened + " descriptors left open by 100 requests", opened < 20);
        } finally {
            CloudStandIn.stop();
        }
    }
}
