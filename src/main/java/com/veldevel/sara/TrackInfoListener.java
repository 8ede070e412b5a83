/*
 * Callback that is handed a track's tags once they have been read.
 */
package com.veldevel.sara;

interface TrackInfoListener 
{
	void onTrackInfo(TrackInfo trackInfo);
}
