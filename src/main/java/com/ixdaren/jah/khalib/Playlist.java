package com.ixdaren.jah.khalib;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A playlist: its id, the folder its track files are in, and one entry a track in the parallel
 * arrays of source files, titles, descriptions and track types.
 */
final class Playlist
{
	final String playlistId;
	final String rootPath;
	final String[] sourceFiles;
	final String[] titles;
	final String[] descriptions;
	final String[] trackTypes;

	/**
	 * Creates the playlist that the loader has read.
	 */
	Playlist(PlaylistLoader loader, Context context)
	{
		this(loader.playlistId, loader.rootPath, loader.sourceFiles, loader.titles,
			loader.descriptions, loader.trackTypes);
	}

	private Playlist(String playlistId, String rootPath, String[] sourceFiles,
		String[] titles, String[] descriptions, String[] trackTypes)
	{
		this.playlistId = playlistId;
		this.rootPath = rootPath;
		this.sourceFiles = sourceFiles;
		this.titles = titles;
		this.descriptions = descriptions;
		this.trackTypes = trackTypes;
	}

	/**
	 * Reads a playlist from an app-private file, or writes one to a stream: the time of writing,
	 * the id, the root and the tracks.
	 */
	static final class PlaylistLoader
	{
		enum State
		{
			READY, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED
		}

		volatile State state = State.READY;
		/** When the playlist was saved, in milliseconds. */
		long timestamp;

		private String playlistId;
		private String rootPath;
		private String[] sourceFiles;
		private String[] titles;
		private String[] descriptions;
		private String[] trackTypes;

		PlaylistLoader()
		{
		}

		PlaylistLoader(Playlist playlist)
		{
			playlistId = playlist.playlistId;
			rootPath = playlist.rootPath;
			sourceFiles = playlist.sourceFiles;
			titles = playlist.titles;
			descriptions = playlist.descriptions;
			trackTypes = playlist.trackTypes;
		}

		boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		/**
		 * Reads the file; a load whose state turns CANCELLED stops between tracks.
		 *
		 * @throws java.io.FileNotFoundException if there is no such file.
		 */
		void load(Context context, String filename) throws IOException
		{
			state = State.LOADING;
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(
				context.openFileInput(filename))))
			{
				timestamp = in.readLong();
				playlistId = in.readUTF();
				rootPath = in.readUTF();
				int count = in.readInt();
				sourceFiles = new String[count];
				titles = new String[count];
				descriptions = new String[count];
				trackTypes = new String[count];
				for (int i = 0; i < count; i++)
				{
					if (isCancelled())
						return;
					sourceFiles[i] = in.readUTF();
					titles[i] = in.readUTF();
					descriptions[i] = in.readUTF();
					trackTypes[i] = in.readUTF();
				}
			}
			if (!isCancelled())
				state = State.LOADED;
		}

		void write(DataOutputStream out) throws IOException
		{
			out.writeLong(System.currentTimeMillis());
			out.writeUTF(playlistId);
			out.writeUTF(rootPath);
			out.writeInt(sourceFiles.length);
			for (int i = 0; i < sourceFiles.length; i++)
			{
				out.writeUTF(sourceFiles[i]);
				out.writeUTF(titles[i]);
				out.writeUTF(descriptions[i]);
				out.writeUTF(trackTypes[i]);
			}
		}
	}

	/**
	 * Builds a playlist from the seeded tracks and the tracks given to withTracks, leaving out a
	 * given track whose source file is already in.
	 */
	static final class PlaylistExpander
	{
		enum State
		{
			RUNNING, STOPPING, STOPPED, DONE
		}

		volatile State state = State.RUNNING;

		// The seeded tracks.
		String[] sourceFiles = {};
		String[] titles = {};
		String[] descriptions = {};
		String[] trackTypes = {};

		private final String playlistId;
		private final String rootPath;
		private String[] newSourceFiles = {};
		private String[] newTitles = {};
		private String[] newDescriptions = {};
		private String[] newTrackTypes = {};

		PlaylistExpander(String playlistId, String rootPath)
		{
			this.playlistId = playlistId;
			this.rootPath = rootPath;
		}

		PlaylistExpander withTracks(String[] sourceFiles, String[] titles,
			String[] descriptions, String[] trackTypes)
		{
			newSourceFiles = sourceFiles;
			newTitles = titles;
			newDescriptions = descriptions;
			newTrackTypes = trackTypes;
			return this;
		}

		/**
		 * Returns the expanded playlist, or null when the expander was cancelled.
		 */
		Playlist build()
		{
			List<String> files = new ArrayList<>(Arrays.asList(sourceFiles));
			List<String> trackTitles = new ArrayList<>(Arrays.asList(titles));
			List<String> trackDescriptions = new ArrayList<>(Arrays.asList(descriptions));
			List<String> types = new ArrayList<>(Arrays.asList(trackTypes));
			Set<String> known = new HashSet<>(files);
			for (int i = 0; i < newSourceFiles.length; i++)
			{
				if (isCancelled())
				{
					state = State.STOPPED;
					return null;
				}
				if (known.add(newSourceFiles[i]))
				{
					files.add(newSourceFiles[i]);
					trackTitles.add(newTitles[i]);
					trackDescriptions.add(newDescriptions[i]);
					types.add(newTrackTypes[i]);
				}
			}
			state = State.DONE;
			return new Playlist(playlistId, rootPath, files.toArray(new String[0]),
				trackTitles.toArray(new String[0]),
				trackDescriptions.toArray(new String[0]),
				types.toArray(new String[0]));
		}

		void cancel()
		{
			state = State.STOPPING;
		}

		boolean isCancelled()
		{
			return state == State.STOPPING || state == State.STOPPED;
		}
	}
}
