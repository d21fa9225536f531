/*
 * Runnable that removes dialog 3, fills the activity's track fields from the item alone with
 * artist, album, year and notes left empty, then shows dialog 2.
 */
package com.ixdaren.jah.khalib;

final class AudioActivityPlayTask implements Runnable
{
	private final Audio271328 activity;
	private final AudioItem item;
	
	AudioActivityPlayTask(Audio271328 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		
		Audio271328.clearTrackState(activity);
		// The dialog is prepared here, before the fields are set, unlike in the info listener.
		Audio271328.prepareTrackDialog(activity);
		
		// Update track state information.
		activity.trackTitle = item.title;
		activity.artist = "";
		activity.album = "";
		activity.year = "";
		activity.notes = "";
		activity.trackPath = item.path;
		
		Audio271328.updateTrackFields(activity);
		activity.trackReady = true;
		
		activity.showDialog(2);
	}
}
