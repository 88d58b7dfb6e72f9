package com.lanvirel.roosterringtones.sounds;

/**
 * The audio cache index as AudioCacheService and AudioCacheMap expose it: one CacheItem per uri.
 */
public interface PlaybackCallback {
    CacheItem getItem(String uri);

    /**
     * The folder the cached files go in. Not named getCacheDir, which would clash with
     * Context.getCacheDir() in AudioCacheService.
     */
    String getCacheFolder();

    void setItemListener(ItemListener listener);

    void setProgress(String uriString, int progress);

    void setStatus(String uriString, int progress, CacheItem.Status status);

    void setStatus(String uriString, CacheItem.Status status);

    void setPath(String fromUri, String toPath);

    void setDownloaded(String fromUri, boolean downloaded);

    boolean contains(String uriString);

    boolean isCached(String uriString);

    CacheItem.Status getStatus(String uriString);

    String getPath(String uriString);

    String getFileName(String uriString);

    String generatePath(String uriString);

    /**
     * Drops the entry, and deletes its file too when deleteFile is true.
     */
    void remove(String uriString, boolean deleteFile);
}
