/*
 * Immutable track record: path, title, description and type, all set once by the constructor.
 */
package com.veldevel.sara;

/**
 * One track of a playlist.
 */
final class AudioItem 
{
	final String path;
	final String title;
	final String description;
	final String type;

	AudioItem(String path, String title, String description, String type) 
	{
		this.path = path;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
