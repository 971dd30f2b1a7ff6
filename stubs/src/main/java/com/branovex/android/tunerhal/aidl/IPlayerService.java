/*
 * Stand-in for a tuner device's player service interface (com.branovex.android.tunerhal.aidl,
 * an AIDL interface of the set-top box firmware, not available here): only the calls the hybrid
 * ad renderers make. The device plays the ad from samples placed in shared memory.
 */
package com.branovex.android.tunerhal.aidl;

import android.os.RemoteException;
import android.os.SharedMemory;
import android.view.Surface;

import com.branovex.android.tunerhal.aidl.dvb.ByteArray;

import java.util.List;

public interface IPlayerService {

    void setAudioSharedMemory(int instance, SharedMemory region) throws RemoteException;

    void setVideoSharedMemory(int instance, SharedMemory region) throws RemoteException;

    void configureAdAudio(int instance, Surface surface, String mimeType, int sampleRate,
                          int channelCount, List<ByteArray> initializationData, int maxInputSize)
            throws RemoteException;

    void configureAdVideo(int instance, Surface surface, String mimeType, int width, int height,
                          List<ByteArray> initializationData, float frameRate, int rotationDegrees,
                          int colorTransfer, int colorRange, int colorSpace, ByteArray hdrStaticInfo,
                          int maxWidth, int maxHeight, int maxInputSize) throws RemoteException;

    /** A sample of {@code size} bytes is in the audio shared memory; size 0 ends the stream. */
    void signalAdAudioBufferReady(int instance, int flags, int offset, int size, long timeUs)
            throws RemoteException;

    /** A sample of {@code size} bytes is in the video shared memory; size 0 ends the stream. */
    void signalAdVideoBufferReady(int instance, int flags, int offset, int size, long timeUs)
            throws RemoteException;

    /** Position in microseconds of the given content type. */
    long getPosition(int instance, int contentType) throws RemoteException;

    void closeAdPlayer(int instance) throws RemoteException;
}
