/*
 * Runnable that removes the activity's dialog 3 and then shows a long toast saying the track info
 * could not be obtained.
 */
package com.ixdaren.jah.khalib;

import android.widget.Toast;

final class AudioActivityErrorTask implements Runnable
{
	private final Audio271328 activity;
	
	AudioActivityErrorTask(Audio271328 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
