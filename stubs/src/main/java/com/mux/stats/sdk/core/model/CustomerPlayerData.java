/* Stand-in for Mux's CustomerPlayerData (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.model;

public class CustomerPlayerData extends BaseQueryData {
    public String getEnvironmentKey() {
        return get("environmentKey");
    }

    public void setEnvironmentKey(String environmentKey) {
        set("environmentKey", environmentKey);
    }
}
