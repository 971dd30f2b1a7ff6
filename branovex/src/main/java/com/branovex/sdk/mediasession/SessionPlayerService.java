package com.branovex.sdk.mediasession;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import com.branovex.android.player.PlayerController;

/**
 * MediaSession service that exposes the session of the currently enabled PlayerController.
 */
@SuppressWarnings("WeakerAccess")
public class SessionPlayerService extends MediaSessionService {
    /**
     * Returns the session of the enabled PlayerController, or {@code null} if no controller is enabled.
     */
    @Nullable
    @Override
    public MediaSession onGetSession(@NonNull MediaSession.ControllerInfo controllerInfo) {
        PlayerController playerController = MediaSessionPlugin.getEnabledPlayerController();
        if (playerController != null) {
            return MediaSessionPlugin.getMediaSession(playerController);
        }
        return null;
    }

}
