package com.zenbera.djdangdutrhomairamaofflineremix;

/**
 * Callback for deleting a merged cache file; the result is not used.
 */
final class AudioCacheDeleteCallback implements FileDeleteTask.DeleteCallback {

    final AudioCacheService service;
    final String path;

    /**
     * The service and path are stored but never read by onDeleteFinished.
     */
    AudioCacheDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public void onDeleteFinished(boolean result) {
    }
}
