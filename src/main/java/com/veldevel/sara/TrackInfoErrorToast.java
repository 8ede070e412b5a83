/*
 * Runnable that removes dialog 3 from the owning activity, then shows a long toast saying the
 * track information could not be obtained.
 */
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
		// Dialog 3 is removed first.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
