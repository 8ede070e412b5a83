package com.veldevel.sara;

/**
 * Task used to show the track dialog with empty fields when track information is unavailable.
 */
final class ShowTrackInfoTask 
implements Runnable 
{
	final AudioplayerActivity owner; 
	
	final AudioItem item;

	ShowTrackInfoTask(AudioplayerActivity owner, AudioItem item) 
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() 
	{
		this.owner.removeDialog(3);
		this.owner.stopTrackInfoRequest();
		// Here the reset comes before the fields are filled, unlike in TrackInfoCallback.
		this.owner.resetTrackDialog();
		this.owner.trackPath = this.item.path;
		// All text fields are left empty because no track information is available.
		this.owner.trackArtist = "";
		this.owner.trackTitle = "";
		this.owner.trackAlbum = "";
		this.owner.trackComment = "";
		this.owner.trackType = this.item.type;
		this.owner.refreshTrackFields();
		this.owner.trackDialogRequested = true;
		this.owner.showDialog(2);
	}
}
