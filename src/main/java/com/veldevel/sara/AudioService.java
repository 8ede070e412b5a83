package com.veldevel.sara;

/**
 * Stand-in for the app's playback service, which is not part of this code: it only keeps the
 * playlist the playlist services hand it, and whether that playlist still waits to be expanded.
 * Nothing is played.
 */
final class AudioService 
{
	private static Playlist playlist;
	private static boolean awaitingExpansion;

	private AudioService() 
	{
	}

	static void setPlaylist(Playlist p) 
	{
		playlist = p;
		awaitingExpansion = true;
	}

	/**
	 * Only the playlist last given to setPlaylist clears the flag; any other is ignored.
	 */
	static void onPlaylistExpanded(Playlist p) 
	{
		if (p == playlist) 
		{
			awaitingExpansion = false;
		}
	}
}
