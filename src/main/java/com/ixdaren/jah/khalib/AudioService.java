package com.ixdaren.jah.khalib;

/**
 * Keeps the playlist that audio is played from, as the playlist manager hands it on.
 */
final class AudioService
{
	static volatile Playlist playlist;

	private AudioService()
	{
	}

	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded)
	{
		playlist = expanded;
	}
}
