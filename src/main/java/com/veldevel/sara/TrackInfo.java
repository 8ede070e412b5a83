/*
 * Holds a track's artist, title and album as read by TrackLoader. Any one of them may be null, but
 * TrackLoader never builds one with all three null.
 */
package com.veldevel.sara;

/**
 * A track's tags.
 */
final class TrackInfo 
{
	final String artist;
	final String title;
	final String album;

	TrackInfo(String artist, String title, String album) 
	{
		this.artist = artist;
		this.title = title;
		this.album = album;
	}
}
