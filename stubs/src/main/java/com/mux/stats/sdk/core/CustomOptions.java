/* Stand-in for Mux's CustomOptions (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core;

/** Options for a Mux session; holds the beacon collection domain it is given. */
public class CustomOptions {
    private String beaconCollectionDomain;

    public String getBeaconCollectionDomain() {
        return beaconCollectionDomain;
    }

    public void setBeaconCollectionDomain(String beaconCollectionDomain) {
        this.beaconCollectionDomain = beaconCollectionDomain;
    }
}
