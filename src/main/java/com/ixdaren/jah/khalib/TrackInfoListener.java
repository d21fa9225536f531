/*
 * Callback handed the tags of one track as a TrackInfo.
 */
package com.ixdaren.jah.khalib;

interface TrackInfoListener
{
	void onTrackInfo(TrackInfo info);
}
