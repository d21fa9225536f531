package com.ixdaren.jah.khalib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

/**
 * The launcher activity: lists the playlist's tracks by title and shows a picked track's details
 * in dialog 2, with dialog 3 showing while they are read.
 */
public class Audio271328 extends ListActivity
{
	private static final String PLAYLIST_FILENAME = "playlist";
	private static final String PLAYLIST_ID = "audio271328";
	private static final String MANAGER_EXTRA_PREFIX =
		"com.ixdaren.jah.khalib.PlaylistManager.extra.";

	// The track dialog fields.
	String trackTitle = "";
	String artist = "";
	String album = "";
	String year = "";
	String notes = "";
	String trackPath = "";
	String errorMessage = "";
	boolean trackReady;

	private View trackView;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ((Audio271328_PlaylistManager.getActionPrefix() +
				"broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
				expandPlaylist();
			else
				listTracks(Audio271328_PlaylistManager.getCurrentPlaylist());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String prefix = Audio271328_PlaylistManager.getActionPrefix();
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(
			playlistReceiver, filter);

		startService(Audio271328_PlaylistManager.createLoadIntent(
			this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
			playlistReceiver);
		super.onDestroy();
	}

	/**
	 * On the first run there is no saved playlist: an empty one, rooted in the app's music
	 * folder, is expanded with the app's tracks and saved to the same file.
	 */
	private void expandPlaylist()
	{
		File root = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
		Audio271328_PlaylistManager.setCurrentPlaylist(
			new Playlist.PlaylistExpander(PLAYLIST_ID, root.getPath()).build());

		Intent intent = new Intent(
			Audio271328_PlaylistManager.getActionPrefix() + "action.EXPAND",
			null, this, Audio271328_PlaylistManager.class);
		intent.putExtra(MANAGER_EXTRA_PREFIX + "FILES_RES_ID",
			R.array.playlist_files);
		intent.putExtra(MANAGER_EXTRA_PREFIX + "TITLES_RES_ID",
			R.array.playlist_titles);
		intent.putExtra(MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
			R.array.playlist_descriptions);
		intent.putExtra(MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
			R.array.playlist_track_types);
		intent.putExtra(MANAGER_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
		intent.putExtra(MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void listTracks(Playlist playlist)
	{
		ArrayAdapter<AudioItem> adapter = new ArrayAdapter<>(this,
			android.R.layout.simple_list_item_1);
		for (int i = 0; i < playlist.sourceFiles.length; i++)
			adapter.add(new AudioItem(playlist.titles[i],
				new File(playlist.rootPath, playlist.sourceFiles[i]).getPath()));
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		AudioItem item = (AudioItem) l.getItemAtPosition(position);
		errorMessage = "";
		showDialog(3);
		new TrackLoader(item.path,
			new AudioActivityTrackListener(this, item)).start();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 2)
		{
			prepareTrackDialog(this);
			return new AlertDialog.Builder(this)
				.setView(trackView)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		}
		if (id == 3)
		{
			ProgressDialog progress = new ProgressDialog(this);
			progress.setIndeterminate(true);
			return progress;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Runs on the UI thread what a track loader found: the track dialog with the tags, the track
	 * dialog with title and path only, or the error toast.
	 */
	static void applyTrackResult(final Audio271328 activity, final AudioItem item,
		final TrackResult result)
	{
		if (!result.opened)
			activity.runOnUiThread(new AudioActivityErrorTask(activity));
		else if (result.info == null)
			activity.runOnUiThread(new AudioActivityPlayTask(activity, item));
		else
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					new AudioActivityInfoListener(activity, item).onTrackInfo(
						result.info);
				}
			});
	}

	static void clearTrackState(Audio271328 activity)
	{
		activity.trackReady = false;
		activity.trackTitle = "";
		activity.artist = "";
		activity.album = "";
		activity.year = "";
		activity.notes = "";
		activity.trackPath = "";
	}

	/**
	 * Shows the track fields in the track dialog's view, once it is made.
	 */
	static void updateTrackFields(Audio271328 activity)
	{
		View view = activity.trackView;
		if (view == null)
			return;
		((TextView) view.findViewById(R.id.track_title)).setText(activity.trackTitle);
		((TextView) view.findViewById(R.id.track_artist)).setText(activity.artist);
		((TextView) view.findViewById(R.id.track_album)).setText(activity.album);
		((TextView) view.findViewById(R.id.track_year)).setText(activity.year);
		((TextView) view.findViewById(R.id.track_notes)).setText(activity.notes);
		((TextView) view.findViewById(R.id.track_path)).setText(activity.trackPath);
	}

	/**
	 * Makes the track dialog's view if it is not made yet, and shows the track fields in it.
	 */
	static void prepareTrackDialog(Audio271328 activity)
	{
		if (activity.trackView == null)
			activity.trackView = activity.getLayoutInflater().inflate(
				R.layout.track_dialog, null);
		updateTrackFields(activity);
	}
}
