package com.zenbera.djdangdutrhomairamaofflineremix;

/**
 * Marks a source of audio cache events; {@link AudioCacheService} implements it. Nothing calls
 * through it, so it declares no methods.
 */
public interface CacheEventSource {
}
