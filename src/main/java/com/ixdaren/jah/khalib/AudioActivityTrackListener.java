/*
 * Track load callback that passes each result with its item to the activity, and keeps an error
 * message only for some codes.
 */
package com.ixdaren.jah.khalib;

final class AudioActivityTrackListener implements TrackLoader.TrackLoadListener
{
	private final Audio271328 activity;
	private final AudioItem item;
	
	AudioActivityTrackListener(Audio271328 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackResult(TrackResult result)
	{
		Audio271328.applyTrackResult(activity, item, result);
	}

	@Override
	public final void onTrackError(String error, int code)
	{
		// Only the error codes -3 and -1 keep their message.
		if (code != -3 && code != -1)
			return;
		// Any other code returns first and leaves the previous errorMessage in place.
		activity.errorMessage = error;
	}
}
