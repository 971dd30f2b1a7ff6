/* Stand-in for Mux's IPlayerListener (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.muxstats;

/** The player a MuxStats reports on. This stand-in queries nothing from it. */
public interface IPlayerListener {
}
