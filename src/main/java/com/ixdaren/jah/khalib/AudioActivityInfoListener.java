/*
 * Track info callback that removes dialog 3, clears the activity's track state, fills its fields
 * from the item and the returned info, marks the track ready, then prepares and shows dialog 2.
 */
package com.ixdaren.jah.khalib;

final class AudioActivityInfoListener implements TrackInfoListener
{
	private final Audio271328 activity;
	private final AudioItem item;
	
	AudioActivityInfoListener(Audio271328 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		
		// Reset the track fields.
		Audio271328.clearTrackState(activity);
		activity.trackTitle = item.title;
		// A null info still leads to the dialog, with artist, album and year set to empty strings.
		if (info != null)
		{
			activity.artist = info.artist;
			activity.album = info.album;
			activity.year = info.year;
		}
		else
		{
			activity.artist = "";
			activity.album = "";
			activity.year = "";
		}
		activity.notes = "";
		activity.trackPath = item.path;
		
		// Update the track fields.
		Audio271328.updateTrackFields(activity);
		activity.trackReady = true;
		
		// Show the track dialog.
		Audio271328.prepareTrackDialog(activity);
		activity.showDialog(2);
	}
}
