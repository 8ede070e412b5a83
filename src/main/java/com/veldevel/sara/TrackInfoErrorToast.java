package com.veldevel.sara;

import android.widget.Toast;

final class TrackInfoErrorToast 
implements Runnable 
{
	final AudioplayerActivity owner; 
	
	TrackInfoErrorToast(AudioplayerActivity owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run() 
	{
		this.owner.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
