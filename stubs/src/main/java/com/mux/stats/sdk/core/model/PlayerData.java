/* Stand-in for Mux's PlayerData (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.model;

public class PlayerData extends BaseQueryData {
    public void setPlayerPlayheadTime(long playerPlayheadTime) {
        set("playerPlayheadTime", playerPlayheadTime);
    }
}
