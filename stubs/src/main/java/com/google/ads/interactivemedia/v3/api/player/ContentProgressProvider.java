/* Stand-in for the Google IMA SDK's ContentProgressProvider: the interface the project implements to report content progress; only the members this project uses. */
package com.google.ads.interactivemedia.v3.api.player;

/** Reports how far the content has played, for scheduling ads. */
public interface ContentProgressProvider {
    VideoProgressUpdate getContentProgress();
}
