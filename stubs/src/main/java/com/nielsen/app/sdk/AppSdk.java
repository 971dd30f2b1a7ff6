/* Stand-in for Nielsen AppSdk's AppSdk (com.nielsen.app.sdk): only the members this project uses. */
package com.nielsen.app.sdk;

import android.content.Context;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Nielsen measurement instance. Measures and sends nothing: the calls it receives are kept in
 * order in {@link #calls} as text, e.g. "play {json}", "loadMetadata {json}",
 * "setPlayheadPosition 12", "sendID3 data", "stop", "end", "close". Every instance is in
 * {@link #created}.
 */
public class AppSdk {
    public static final List<AppSdk> created = new CopyOnWriteArrayList<>();

    public final JSONObject configuration;
    public final IAppNotifier notifier;
    public final List<String> calls = new CopyOnWriteArrayList<>();

    public AppSdk(Context context, JSONObject configuration, IAppNotifier notifier) {
        this.configuration = configuration;
        this.notifier = notifier;
        created.add(this);
    }

    public static String getMeterVersion() {
        return "stand-in";
    }

    public void play(JSONObject channelInfo) {
        calls.add("play " + channelInfo);
    }

    public void loadMetadata(JSONObject metadata) {
        calls.add("loadMetadata " + metadata);
    }

    public void setPlayheadPosition(long position) {
        calls.add("setPlayheadPosition " + position);
    }

    public void sendID3(String data) {
        calls.add("sendID3 " + data);
    }

    public void stop() {
        calls.add("stop");
    }

    public void end() {
        calls.add("end");
    }

    public void close() {
        calls.add("close");
    }
}
