package com.veldevel.sara;

/**
 * What the playlist services last did, as they store it for readStatus.
 */
enum PlaylistStatus {
	/**
	 * Ordinals follow this order, so inserting a value shifts every later one.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
