/*
 * Connects a player controller to time-based scene data. bind registers listeners on the
 * controller and starts a background load that fetches the scene document through the controller's
 * data source factory and parses it into a ViisightModel. Once the model is set, every playback
 * position update looks up the scenes for that position and passes them to the callback. The
 * controller and callback are held only weakly, and release or destroy of the controller removes
 * the listeners automatically.
 */
package com.branovex.sdk.viisights;

import android.net.Uri;
import android.os.AsyncTask;

import androidx.annotation.Nullable;

import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerListener;
import com.branovex.android.player.PlayerListener;
import com.branovex.logutils.Log;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSourceInputStream;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.utils.IOUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * This class handles the connection between the player and the scene retrieval.
 */
public class ViisightsDecorator {
    private static final String TAG = "ViisightsDecorator";

    /**
     * Stays null until a load completes and becomes null again if a load fails; unbind leaves it
     * untouched, so a later bind keeps the old model until its own load finishes.
     */
    private ViisightModel model;
    @Nullable
    private DataLoaderTask loaderTask;
    @Nullable
    private WeakReference<PlayerController> playerControllerRef;
    @Nullable
    private WeakReference<Callback> callbackRef;


    /**
     * Unbinding on release or destroy removes both listeners, so the decorator stops reacting to a
     * controller that is being torn down.
     */
    private final PlayerControllerListener playerControllerListener = new PlayerControllerListener() {

        @Override
        public void onRelease(PlayerController pc) {
            unbind();
        }

        @Override
        public void onDestroy(PlayerController pc) {
            unbind();
        }
    };

    private final PlayerListener playerListener = new AbstractPlayerListener() {
        @Override
        public void onPlaybackPositionChanged(long positionMs) {
            // No scenes are reported before the model is loaded, or once the callback is unbound
            // or garbage collected.
            if (model != null && callbackRef != null && callbackRef.get() != null) {
                // Look up the scenes for the current position in the model
                List<Scene> scenes = model.getScenes(positionMs);
                callbackRef.get().onScene(positionMs, scenes);
            }
        }


    };


    /**
     * Binds this decorator to the given player controller.
     * <p>
     * Only a single player controller can be bound at the same time.
     * If this is a rebind all current bindings are first removed.
     *
     * @param vpaidUrl         the Url of the scene data to load
     * @param playerController the PlayerController to bind to
     * @param callback         the callback
     */
    public void bind(Uri vpaidUrl, PlayerController playerController, Callback callback) {
        // A null URL returns early and leaves any existing binding in place.
        if (vpaidUrl == null) {
            return;
        }

        // Clearing the old binding first ensures the listeners are registered on at most one
        // controller at a time.
        unbind();

        this.playerControllerRef = new WeakReference<>(playerController);
        this.callbackRef = new WeakReference<>(callback);

        playerController.addPlayerControllerListener(playerControllerListener);
        playerController.addPlayerListener(playerListener);

        loaderTask = new DataLoaderTask(vpaidUrl, playerController);
        loaderTask.execute();

    }

    /**
     * Unbinds this decorator from the bound player controller.
     */
    public void unbind() {

        if (playerControllerRef != null) {
            if (playerControllerRef.get() != null) {
                PlayerController pc = playerControllerRef.get();
                pc.removePlayerControllerListener(playerControllerListener);
                pc.removePlayerListener(playerListener);
            }
            // The references are cleared rather than set to null, so callers must check get() as
            // well as the reference itself.
            playerControllerRef.clear();
        }
        if (callbackRef != null) {
            callbackRef.clear();
        }
    }


    /**
     * Loads and parses the data at the given url.
     */
    private class DataLoaderTask extends AsyncTask<Void, Void, ViisightModel> {
        /**
         * Unlike the outer class, the task holds the controller strongly until the load ends.
         */
        private final Uri uri;
        private final PlayerController playerController;

        DataLoaderTask(Uri uri, PlayerController playerController) {
            this.uri = uri;
            this.playerController = playerController;
        }

        @Override
        protected ViisightModel doInBackground(Void... voids) {
            try {
                // The whole response is read into one string before parsing.
                DataSource dataSource = playerController.getDataSourceFactory().createDataSource();
                try (DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, new DataSpec(uri))) {
                    String data = IOUtils.toString(inputStream);
                    return ViisightsParser.parse(data);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error while loading data: " + e.getMessage(), e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ViisightModel viisightModel) {
            if (this != loaderTask) {
                return;
            }
            // AsyncTask runs this on the main thread. Assigning even a null result means a failed
            // load also switches off scene callbacks.
            model = viisightModel;

            if (callbackRef == null || callbackRef.get() == null) {
                return;
            }
            // onModelReady fires only after a successful parse, and the callback gets no signal on
            // failure.
            if (viisightModel != null) {
                callbackRef.get().onModelReady(model);
            }
        }
    }

    /**
     * The decorator keeps only a weak reference to implementations, so the caller must hold its
     * own strong reference or callbacks stop.
     */
    public interface Callback {
        /**
         * Called on playback position updates with the scenes for that position.
         *
         * @param position the position in ms.
         * @param scenes   the scenes for this position.
         */
        void onScene(long position, List<Scene> scenes);

        void onModelReady(ViisightModel model);
    }

}
