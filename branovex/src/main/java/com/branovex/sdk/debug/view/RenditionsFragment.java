/*
 * Keeps a newest-first log of the video renditions the player decodes, with how long each lasted
 * and rows for buffering spells. Entries come from two listeners registered in onStart: format
 * changes from the video renderer and state changes from the player controller. addEntry closes
 * the previous top row's time before inserting the new one at index 0. While the updater runs, a
 * timer refreshes row 0 every 500 ms so its open-ended duration keeps counting. isBuffering and
 * playbackStarted are reset when the list is cleared.
 */
package com.branovex.sdk.debug.view;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.AbstractVideoRendererListener;
import com.branovex.android.player.IPlayerView;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerListener;
import com.branovex.sdk.debug.R;
import com.branovex.sdk.debug.Utils;
import com.branovex.utils.StringUtils;
import com.branovex.media3.common.Format;

import java.util.Locale;

public class RenditionsFragment extends AbstractSingleListFragment<RenditionsFragment.Rendition> {
    private Handler handler;
    private boolean isBuffering;
    private boolean playbackStarted = false;
    /**
     * Re-posts itself only while started is true, so stopUpdater ends the loop by clearing the
     * flag and removing the pending callback.
     */
    private final Runnable updater = new Runnable() {
        @Override
        public void run() {
            if (data.size() > 0) {
                recyclerViewAdapter.notifyItemChanged(0);
            }
            if (started) {
                handler.postDelayed(this, 500);
            }
        }
    };
    /**
     * A new format is logged only when the bitrate differs from the top row or the top row is a
     * buffering row. A change in resolution alone at the same bitrate adds no row.
     */
    private AbstractVideoRendererListener listener = new AbstractVideoRendererListener() {
        @Override
        public void onVideoInputFormatChanged(Format format) {
            final Rendition rendition = new Rendition(format);
            if (data.size() > 0) {
                final Rendition last = data.get(0);
                if (last.buffering || last.format.bitrate != format.bitrate) {
                    addEntry(rendition);
                }
            } else {
                addEntry(rendition);
            }
        }
    };
    /**
     * Finished stops the refresh timer. Any other state starts it if idle. Buffering rows are
     * logged only after Pausing or Playing has been seen, so buffering before first playback adds
     * no row. Entering buffering adds a copy of the top row flagged buffering. Leaving it adds an
     * unflagged copy, but only if the top row is still a buffering row.
     */
    private PlayerListener playerListener = new AbstractPlayerListener() {
        @Override
        public void onStateChanged(@NonNull PlayerController.State state) {
            if (state == PlayerController.State.Finished) {
                stopUpdater();
                playbackStarted = false;
            } else {
                startUpdater();
                if (!playbackStarted) {
                    playbackStarted = state == PlayerController.State.Pausing || state == PlayerController.State.Playing;
                }
                if (playbackStarted) {
                    if (state == PlayerController.State.Buffering && !isBuffering) {
                        isBuffering = true;
                        if (data.size() > 0) {
                            final Rendition lastEntry = data.get(0);
                            final Rendition rendition = new Rendition(lastEntry);
                            rendition.buffering = true;
                            addEntry(rendition);
                        }
                    } else if (state != PlayerController.State.Buffering && isBuffering) {
                        isBuffering = false;
                        if (data.size() > 0) {
                            final Rendition lastEntry = data.get(0);
                            if (lastEntry.buffering) {
                                final Rendition rendition = new Rendition(lastEntry);
                                rendition.buffering = false;
                                addEntry(rendition);
                            }
                        }
                    }
                }
            }
        }
    };
    private IPlayerView playerView;
    private boolean started;

    @Override
    String getTitle() {
        return "Renditions";
    }

    @NonNull
    @Override
    DataViewHolder<Rendition> createHolder(ViewGroup viewGroup, int viewType) {
        final View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cl_rendition_list_item, viewGroup, false);
        return new RenditionViewHolder(itemView);
    }

    /**
     * The host activity has to supply the player view. Otherwise this throws, and onStop would
     * then have no playerView to detach from. The handler is created here, before the first
     * startUpdater call posts to it.
     */
    @Override
    public void onStart() {
        super.onStart();
        final FragmentActivity activity = getActivity();
        if (activity instanceof ExtendedPlayerViewProvider) {
            this.playerView = ((ExtendedPlayerViewProvider) activity).getPlayerView();
            this.playerView.getPlayerController().addVideoRendererListener(listener);
            this.playerView.getPlayerController().addPlayerListener(playerListener);
            handler = new Handler(Looper.getMainLooper());
            startUpdater();
        } else {
            throw new RuntimeException("Hosting activity must implement PlayerViewActivity!");
        }
    }

    @Override
    protected void clearData() {
        super.clearData();
        isBuffering = false;
        playbackStarted = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        stopUpdater();
        this.playerView.getPlayerController().removeVideoRendererListener(listener);
        this.playerView.getPlayerController().removePlayerListener(playerListener);
    }

    private void stopUpdater() {
        if (started) {
            started = false;
            handler.removeCallbacks(updater);
        }
    }

    private void startUpdater() {
        if (!started) {
            started = true;
            handler.postDelayed(updater, 500);
        }
    }

    /**
     * Stamps the old top row's end time and refreshes it, then inserts the new row at the top. It
     * scrolls only when the top row was fully visible, so a user scrolled down keeps their place.
     */
    private void addEntry(Rendition rendition) {
        if (data.size() > 0) {
            final Rendition last = data.get(0);
            last.endTimeMs = SystemClock.elapsedRealtime();
            recyclerViewAdapter.notifyItemChanged(0);
        }
        data.add(0, rendition);
        recyclerViewAdapter.notifyItemInserted(0);
        if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
            recyclerView.scrollToPosition(0);
        }
    }


    /**
     * endTimeMs is -1 while a row is current; addEntry sets it when a newer row arrives.
     */
    static class Rendition {
        Format format;
        long startTimeMs;
        long endTimeMs;
        boolean buffering;

        Rendition(Format format) {
            this.format = format;
            this.startTimeMs = SystemClock.elapsedRealtime();
            this.endTimeMs = -1;
        }

        /**
         * Copies only the format and starts a fresh interval; buffering is left false and callers
         * set it.
         */
        Rendition(Rendition last) {
            this.format = last.format;
            this.startTimeMs = SystemClock.elapsedRealtime();
            this.endTimeMs = -1;
        }

        /**
         * Open rows measure up to now: start 10000 and now 12500 with no end gives 2500 ms.
         */
        public String time() {
            final long currentTime = endTimeMs > 0 ? endTimeMs : SystemClock.elapsedRealtime();
            return StringUtils.stringForTimeMs(currentTime - startTimeMs, false, true);
        }

        @Nullable
        public String format() {
            return StringUtils.format(Locale.ENGLISH, "%dx%d@%s",
                    format.width,
                    format.height,
                    StringUtils.stringForBitrate(format.bitrate)
            );
        }
    }

    /**
     * Shows the format text, its duration and a color derived from the format.
     */
    static class RenditionViewHolder extends RenditionsFragment.DataViewHolder<Rendition> {
        private final TextView time;
        private final TextView format;
        private final View color;

        RenditionViewHolder(@NonNull View itemView) {
            super(itemView);
            format = itemView.findViewById(R.id.format);
            time = itemView.findViewById(R.id.time);
            color = itemView.findViewById(R.id.color);
        }

        @Override
        void bind(Rendition data) {
            final String t = data.format();
            if (t != null) {
                format.setText(t);
            }
            time.setText(data.time());
            color.setBackgroundColor(Utils.format2Color(data.format));

            // Both branches set the background because held views are reused, and a row left red
            // from a buffering entry would otherwise stay red.
            if (data.buffering) {
                format.setText("Buffering");
                itemView.setBackgroundColor(Color.argb(128, 0xff, 0x00, 0x00));
            } else {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
}
