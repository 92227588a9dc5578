package standin.cloud;

import com.google.gson.Gson;
import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.domain.DatapointStrip;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.MapThresholds;
import com.quarorix.liblabclient.exception.UnauthorizedException;
import com.quarorix.liblabclient.type.CompositeResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The library's clients against the cloud stand-in (surefire sets -DDEV, so every lab is on localhost:8080). */
public class CloudStandInTest {

    @BeforeClass
    public static void up() throws Exception {
        CloudStandIn.start();
    }

    @AfterClass
    public static void down() {
        CloudStandIn.stop();
    }

    @Test(expected = UnauthorizedException.class)
    public void wrongPasswordIsUnauthorized() {
        CloudStandIn.createUser("wrong@test.example", "secret1");
        User.Build("wrong@test.example", "wrong@test.example", "secret2").GetUserAttributes();
    }

    @Test
    public void tokenFromBasicLoginAuthenticatesNextCall() {
        CloudStandIn.createUser("jwt@test.example", "secret1");
        User basic = User.Build("jwt@test.example", "jwt@test.example", "secret1");
        basic.GetUserAttributes();
        assertNotNull(basic.getJwt());
        User.Build("jwt@test.example", basic.getJwt()).SetLanguage("fr");
        assertEquals("fr", User.Build("jwt@test.example", basic.getJwt()).Get().getAcceptLanguage());
    }

    @Test
    public void homeCompositePartsAreReadByUri() {
        CloudStandIn.createUser("home@test.example", "secret1");
        String mac = CloudStandIn.addDevice("home@test.example", "uuid-home", "Kitchen", System.currentTimeMillis() / 1000 - 3600);
        CompositeResponse home = User.Build("home@test.example", "home@test.example", "secret1").CompositeAppLoadHome("uuid-home");
        Gson gson = new Gson();
        DeviceInfoData info = null;
        MapThresholds thresholds = null;
        DatapointStrip last = null;
        for (CompositeResponse.HttpResponse r : home.responses) {
            if (r.uri.matches("^.*/device/.*/info/$")) info = gson.fromJson(r.response, DeviceInfoData.class);
            else if (r.uri.matches("^.*/device/.*/thresholds/.*$")) thresholds = gson.fromJson(r.response, MapThresholds.class);
            else if (r.uri.matches("^.*/device/.*/datapoint/.*/last/.*$")) last = gson.fromJson(r.response, DatapointStrip.class);
        }
        assertEquals(mac, info.getMac());
        assertEquals(25f, thresholds.get("pm").getThreshold(), 0f);
        assertEquals(1, last.getDatapoints().size());
        long time = last.getDatapoints().get(0).get(last.getSensors().indexOf("time")).longValue();
        assertTrue(time > System.currentTimeMillis() / 1000 - 2 * Monitor.STEP);
    }
}
