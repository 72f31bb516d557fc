package net.mivorio.dev260045.app556216;

/**
 * Where a playlist manager stands. The managers store it by name() in their preferences and read it
 * back with valueOf, so the names must not change.
 */
enum PlaylistStatus
{
   UNKNOWN,
   LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
   EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
   SAVING, SAVED, ERROR_SAVING
}
