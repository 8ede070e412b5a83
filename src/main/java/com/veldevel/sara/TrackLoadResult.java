package com.veldevel.sara;

/**
 * What TrackLoader found: a failure, a track with no tags (no trackInfo), or the track's tags.
 */
final class TrackLoadResult 
{
	final boolean failed;
	final TrackInfo trackInfo;

	TrackLoadResult(boolean failed, TrackInfo trackInfo) 
	{
		// In TrackLoader's results, trackInfo is always null when failed is true.
		this.failed = failed;
		this.trackInfo = trackInfo;
	}
}
