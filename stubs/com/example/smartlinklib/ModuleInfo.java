// A stand-in for the Wi-Fi module pairing library's module answer, for running the app here.
package com.example.smartlinklib;

public class ModuleInfo {
    private final String mid;
    private final String mac;
    private final String moduleIP;

    public ModuleInfo(String mid, String mac, String moduleIP) {
        this.mid = mid;
        this.mac = mac;
        this.moduleIP = moduleIP;
    }

    public String getMid() {
        return mid;
    }

    /** What the monitor answers in the mac field: "mac;uuid". */
    public String getMac() {
        return mac;
    }

    public String getModuleIP() {
        return moduleIP;
    }
}
