// Starts the stand-ins of the app's outside services (BreezoMeter, Nest, LuxGEO, the Wi-Fi module) on their
// default localhost ports, for running the app here. Keystore: -Djavax.net.ssl.trustStore / -Dstandin.keystore;
// accepted BreezoMeter key: -Dstandin.breezometerKey (default YOUR_BREEZOMETER_API_KEY).
package standin.providers;

public class ProvidersStandIn {

    public final BreezoMeterStandIn breezoMeter = new BreezoMeterStandIn(System.getProperty("standin.breezometerKey", "YOUR_BREEZOMETER_API_KEY"));
    public final NestStandIn nest = new NestStandIn();
    public final LuxGeoStandIn luxGeo = new LuxGeoStandIn();
    public final WifiModuleStandIn module = new WifiModuleStandIn();

    public void start() throws Exception {
        breezoMeter.start(BreezoMeterStandIn.DEFAULT_PORT);
        nest.start(NestStandIn.DEFAULT_PORT);
        luxGeo.start(LuxGeoStandIn.DEFAULT_PORT);
        module.start(WifiModuleStandIn.DEFAULT_PORT);
    }

    public void stop() throws Exception {
        breezoMeter.stop();
        nest.stop();
        luxGeo.stop();
        module.stop();
    }

    public static void main(String[] args) throws Exception {
        ProvidersStandIn standIns = new ProvidersStandIn();
        standIns.start();
        System.out.println("BreezoMeter " + standIns.breezoMeter.getUrl() + ", Nest " + standIns.nest.getUrl()
                + ", LuxGEO " + standIns.luxGeo.getUrl() + ", module 127.0.0.1:" + WifiModuleStandIn.DEFAULT_PORT
                + " (" + standIns.module.getMac() + ";" + standIns.module.getUuid() + ")");
    }
}
