/*
 * Holds a playlist's settings and tracks, with two helpers. PlaylistFile writes the playlist as a
 * fixed sequence of DataOutputStream values: write time, id, name, folder, shuffle, sort order,
 * repeat, description, artwork, author, category, track count, then path, title, description and
 * type per track; read must take them back in exactly that order. PlaylistBuilder turns parallel
 * string arrays into tracks. Both helpers keep volatile state so that another thread can watch
 * them or cancel them mid-run.
 */
package com.veldevel.sara;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its settings and its tracks.
 *
 * @see PlaylistFile
 * @see PlaylistBuilder
 */
final class Playlist 
{
	final String id;
	final String name;
	String folder = "";
	boolean shuffle;
	int sortOrder;
	int repeat;
	String description = "";
	String artwork = "";
	String author = "";
	String category = "";
	final List<AudioItem> tracks = new ArrayList<>();

	Playlist(String id, String name) 
	{
		this.id = id;
		this.name = name;
	}

	/**
	 * Reads and writes a playlist, tracks included, in the app's private files, with the time it
	 * was written. A read stops when its state is set to CANCELLING or CANCELLED from another
	 * thread.
	 */
	static final class PlaylistFile 
	{
		/**
		 * READING and WRITING mark a run in progress; DONE, CORRUPT and CANCELLED are outcomes,
		 * and CANCELLING is set from outside to ask a read to stop.
		 */
		enum LoadState { IDLE, READING, WRITING, DONE, CORRUPT, CANCELLING, CANCELLED }

		/**
		 * Volatile because a reader thread checks it per track while another thread may set
		 * CANCELLING.
		 */
		volatile LoadState state = LoadState.IDLE;
		/**
		 * The write time, read back from the file's first long.
		 */
		long createdMillis;
		private Playlist playlist;

		PlaylistFile() 
		{
		}

		PlaylistFile(Playlist playlist) 
		{
			this.playlist = playlist;
		}

		boolean isReading() 
		{
			return state == LoadState.READING;
		}

		boolean isWriting() 
		{
			return state == LoadState.WRITING;
		}

		boolean isCorrupt() 
		{
			return state == LoadState.CORRUPT;
		}

		boolean isCancelled() 
		{
			return state == LoadState.CANCELLING || state == LoadState.CANCELLED;
		}

		/**
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		void read(Context context, String filename) throws IOException 
		{
			state = LoadState.READING;
			// Any IOException but EOFException, including a missing file, propagates with state
			// left at READING.
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) 
			{
				createdMillis = in.readLong();
				Playlist p = new Playlist(in.readUTF(), in.readUTF());
				p.folder = in.readUTF();
				p.shuffle = in.readBoolean();
				p.sortOrder = in.readInt();
				p.repeat = in.readInt();
				p.description = in.readUTF();
				p.artwork = in.readUTF();
				p.author = in.readUTF();
				p.category = in.readUTF();
				// Checked before each track: with 10 tracks and a cancel after the third, the loop
				// stops holding three.
				for (int count = in.readInt(); count > 0 && !isCancelled(); count--) 
				{
					p.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				// Assigned even when cancelled, so toPlaylist returns the partial track list.
				playlist = p;
				if (isCancelled()) 
				{
					state = LoadState.CANCELLED;
				} 
				else 
				{
					state = LoadState.DONE;
				}
			} 
			catch (EOFException e) 
			{
				// The file ends before the playlist does
				state = LoadState.CORRUPT;
			}
		}

		void write(Context context, String filename) throws IOException 
		{
			state = LoadState.WRITING;
			// Taken before the file opens, so the stored value equals createdMillis.
			createdMillis = System.currentTimeMillis();
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) 
			{
				out.writeLong(createdMillis);
				out.writeUTF(playlist.id);
				out.writeUTF(playlist.name);
				out.writeUTF(playlist.folder);
				out.writeBoolean(playlist.shuffle);
				out.writeInt(playlist.sortOrder);
				out.writeInt(playlist.repeat);
				out.writeUTF(playlist.description);
				out.writeUTF(playlist.artwork);
				out.writeUTF(playlist.author);
				out.writeUTF(playlist.category);
				out.writeInt(playlist.tracks.size());
				for (AudioItem track : playlist.tracks) 
				{
					out.writeUTF(track.path);
					out.writeUTF(track.title);
					out.writeUTF(track.description);
					out.writeUTF(track.type);
				}
			}
			// Reached only when the stream closed without an exception; otherwise state stays
			// WRITING.
			state = LoadState.DONE;
		}

		Playlist toPlaylist(Context context) 
		{
			return playlist;
		}
	}

	/**
	 * Makes a playlist of tracks from parallel arrays of files, titles, descriptions and types.
	 * A track's path is its file within the folder, when one is set.
	 */
	static final class PlaylistBuilder 
	{
		private enum BuildState { PENDING, BUILDING, BUILT }

		private final String id;
		private final String name;
		String folder = "";
		boolean shuffle;
		int sortOrder;
		int repeat;
		String description = "";
		String artwork = "";
		String author = "";
		String category = "";
		private volatile BuildState state = BuildState.PENDING;
		/**
		 * Set by cancel, possibly from another thread, and checked by build before each track.
		 */
		private volatile boolean cancelled;
		private final List<String[]> trackArrays = new ArrayList<>();

		PlaylistBuilder(String id, String name) 
		{
			this.id = id;
			this.name = name;
		}

		/**
		 * Appends one track per index of files; calls can be chained and repeated. The other
		 * arrays must be at least as long as files.
		 */
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) 
		{
			for (int i = 0; i < files.length; i++) 
			{
				trackArrays.add(new String[] { files[i], titles[i], descriptions[i], trackTypes[i] });
			}
			return this;
		}

		/**
		 * @return the playlist, or null when the build was cancelled
		 */
		Playlist build() 
		{
			state = BuildState.BUILDING;
			Playlist p = new Playlist(id, name);
			p.folder = folder;
			p.shuffle = shuffle;
			p.sortOrder = sortOrder;
			p.repeat = repeat;
			p.description = description;
			p.artwork = artwork;
			p.author = author;
			p.category = category;
			// Folder "music" gives prefix "music/", so file "a.mp3" becomes "music/a.mp3";
			// "music/" is kept as is and "" adds nothing.
			String prefix = folder.length() == 0 || folder.endsWith("/") ? folder : folder + "/";
			for (String[] track : trackArrays) 
			{
				if (cancelled) 
				{
					// A cancelled build returns null and leaves state at BUILDING.
					return null;
				}
				p.tracks.add(new AudioItem(prefix + track[0], track[1], track[2], track[3]));
			}
			state = BuildState.BUILT;
			return p;
		}

		void cancel() 
		{
			cancelled = true;
		}

		/**
		 * True until build is first called.
		 */
		boolean isPending() 
		{
			return state == BuildState.PENDING;
		}

		boolean isBuilding() 
		{
			return state == BuildState.BUILDING;
		}

		boolean isCancelled() 
		{
			return cancelled;
		}
	}
}
