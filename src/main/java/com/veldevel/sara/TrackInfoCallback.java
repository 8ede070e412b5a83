/*
 * Takes the result of a track-information request and copies it into the owning activity's track
 * fields, using empty strings when the result is null. It then refreshes those fields, marks the
 * track dialog as requested and shows dialog 2.
 */
package com.veldevel.sara;

/**
 * The object created to receive and respond to information about a particular track.
 */
final class TrackInfoCallback implements TrackInfoListener 
{
	final AudioplayerActivity owner; 
	
	final AudioItem item;

	TrackInfoCallback(AudioplayerActivity owner, AudioItem item) 
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) 
	{
		this.owner.removeDialog(3);
		this.owner.stopTrackInfoRequest();
		this.owner.trackPath = this.item.path;
		if (trackInfo != null) 
		{
			this.owner.trackArtist = trackInfo.artist;
			this.owner.trackTitle = trackInfo.title;
			this.owner.trackAlbum = trackInfo.album;
		} 
		else 
		{
			this.owner.trackArtist = "";
			this.owner.trackTitle = "";
			this.owner.trackAlbum = "";
		}
		// Cleared on both paths, because only artist, title and album are read from the result.
		this.owner.trackComment = "";
		this.owner.trackType = this.item.type;
		this.owner.refreshTrackFields();
		this.owner.trackDialogRequested = true;
		this.owner.resetTrackDialog();
		this.owner.showDialog(2);
	}
}
