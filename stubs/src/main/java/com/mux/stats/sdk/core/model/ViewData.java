/* Stand-in for Mux's ViewData (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.model;

public class ViewData extends BaseQueryData {
    public void setPrerollAdAssetHostname(String hostname) {
        set("prerollAdAssetHostname", hostname);
    }

    public void setPrerollAdTagHostname(String hostname) {
        set("prerollAdTagHostname", hostname);
    }
}
