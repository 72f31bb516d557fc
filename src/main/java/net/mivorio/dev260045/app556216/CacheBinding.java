package net.mivorio.dev260045.app556216;

/**
 * Marks the bound audio cache service (AudioCacheService) for its clients.
 */
public interface CacheBinding
{
}
