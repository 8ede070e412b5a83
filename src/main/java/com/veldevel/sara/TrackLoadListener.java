/*
 * Passes a track load's messages and result to the owning activity. Only messages of type -3 or -1
 * are kept, and the result goes to onTrackLoaded with this listener's item.
 */
package com.veldevel.sara;

final class TrackLoadListener implements TrackLoader.Listener
{
	final AudioplayerActivity owner;
	final AudioItem item;

	TrackLoadListener(AudioplayerActivity owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMessage(String message, int type)
	{
		if ((type == -3) || (type == -1))
		{
			this.owner.trackLoadMessage = message;
		}
	}

	@Override
	public final void onResult(TrackLoadResult loadResult)
	{
		this.owner.onTrackLoaded(this.item, loadResult);
	}
}
