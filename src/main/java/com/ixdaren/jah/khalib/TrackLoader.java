package com.ixdaren.jah.khalib;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year of a track file on its own thread. A file that cannot be
 * opened is reported as error -1, a file without tags as error -3, each before the result.
 */
final class TrackLoader extends Thread
{
	interface TrackLoadListener
	{
		void onTrackResult(TrackResult result);

		void onTrackError(String error, int code);
	}

	private final String path;
	private final TrackLoadListener listener;

	TrackLoader(String path, TrackLoadListener listener)
	{
		this.path = path;
		this.listener = listener;
	}

	@Override
	public void run()
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		TrackResult result;
		try
		{
			retriever.setDataSource(path);
			String artist = retriever.extractMetadata(
				MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(
				MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String year = retriever.extractMetadata(
				MediaMetadataRetriever.METADATA_KEY_YEAR);
			if (artist == null && album == null && year == null)
			{
				listener.onTrackError("no tags in " + path, -3);
				result = new TrackResult(true, null);
			}
			else
				result = new TrackResult(true, new TrackInfo(artist, album, year));
		}
		catch (RuntimeException e)
		{
			listener.onTrackError("unable to open " + path + ": " + e, -1);
			result = new TrackResult(false, null);
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		listener.onTrackResult(result);
	}
}
