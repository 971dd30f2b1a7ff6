/*
 * Stand-in for the native common ABR library's State (com.branovex.abr.gen, built from native
 * code that is not available here): what the player tells the algorithm about the qualities,
 * buffer, playback and downloads, and what the algorithm leaves in it (the reason of its last
 * decision). Qualities are added from the lowest bitrate up, so index 0 is the lowest. Times are
 * in milliseconds.
 */
package com.branovex.abr.gen;

import java.util.ArrayList;
import java.util.List;

public class State {

    private final List<Format> formats = new ArrayList<>();
    private int currentBitrateIdx;
    private int previousBitrateIdx;
    private int qualitySwitchCount;
    private int abortedDownloadCount;
    private int evaluationCounter;
    private long currentBufferSizeMs;
    private long lastBufferSizeMs;
    private long maxBufferSizeMs;
    private long safeBufferSizeMs;
    private long chunkLengthMs;
    private long lastSegmentDownloadMs;
    private long nowMs;
    private long playheadMs;
    private long seekRangeEndMs;
    private double downloadTimeFactor = 1;
    private float playbackSpeed = 1;
    private boolean isSeeking;
    private boolean isPlaying;
    private String triggerReason;

    public void addFormat(Format format) {
        formats.add(format);
    }

    List<Format> getFormats() {
        return formats;
    }

    public int getCurrentBitrateIdx() {
        return currentBitrateIdx;
    }

    public void setCurrentBitrateIdx(int currentBitrateIdx) {
        this.currentBitrateIdx = currentBitrateIdx;
    }

    public void setPreviousBitrateIdx(int previousBitrateIdx) {
        this.previousBitrateIdx = previousBitrateIdx;
    }

    public int getQualitySwitchCount() {
        return qualitySwitchCount;
    }

    public void setQualitySwitchCount(int qualitySwitchCount) {
        this.qualitySwitchCount = qualitySwitchCount;
    }

    int getAbortedDownloadCount() {
        return abortedDownloadCount;
    }

    public void setAbortedDownloadCount(int abortedDownloadCount) {
        this.abortedDownloadCount = abortedDownloadCount;
    }

    int getEvaluationCounter() {
        return evaluationCounter;
    }

    public void setEvaluationCounter(int evaluationCounter) {
        this.evaluationCounter = evaluationCounter;
    }

    public long getCurrentBufferSizeMs() {
        return currentBufferSizeMs;
    }

    public void setCurrentBufferSizeMs(long currentBufferSizeMs) {
        this.currentBufferSizeMs = currentBufferSizeMs;
    }

    long getLastBufferSizeMs() {
        return lastBufferSizeMs;
    }

    public void setLastBufferSizeMs(long lastBufferSizeMs) {
        this.lastBufferSizeMs = lastBufferSizeMs;
    }

    public void setMaxBufferSizeMs(long maxBufferSizeMs) {
        this.maxBufferSizeMs = maxBufferSizeMs;
    }

    long getSafeBufferSizeMs() {
        return safeBufferSizeMs;
    }

    public void setSafeBufferSizeMs(long safeBufferSizeMs) {
        this.safeBufferSizeMs = safeBufferSizeMs;
    }

    public void setChunkLengthMs(long chunkLengthMs) {
        this.chunkLengthMs = chunkLengthMs;
    }

    public void setLastSegmentDownloadMs(long lastSegmentDownloadMs) {
        this.lastSegmentDownloadMs = lastSegmentDownloadMs;
    }

    public void setNowMs(long nowMs) {
        this.nowMs = nowMs;
    }

    public void setPlayheadMs(long playheadMs) {
        this.playheadMs = playheadMs;
    }

    public void setSeekRangeEndMs(long seekRangeEndMs) {
        this.seekRangeEndMs = seekRangeEndMs;
    }

    double getDownloadTimeFactor() {
        return downloadTimeFactor;
    }

    public void setDownloadTimeFactor(double downloadTimeFactor) {
        this.downloadTimeFactor = downloadTimeFactor;
    }

    float getPlaybackSpeed() {
        return playbackSpeed;
    }

    public void setPlaybackSpeed(float playbackSpeed) {
        this.playbackSpeed = playbackSpeed;
    }

    boolean getIsSeeking() {
        return isSeeking;
    }

    public void setIsSeeking(boolean isSeeking) {
        this.isSeeking = isSeeking;
    }

    boolean getIsPlaying() {
        return isPlaying;
    }

    public void setIsPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    public String getTriggerReason() {
        return triggerReason;
    }

    void setTriggerReason(String triggerReason) {
        this.triggerReason = triggerReason;
    }
}
