package com.ixdaren.jah.khalib;

/**
 * Whether a track could be opened, and its tags; info is null when it has none.
 */
final class TrackResult
{
	final boolean opened;
	final TrackInfo info;

	TrackResult(boolean opened, TrackInfo info)
	{
		this.opened = opened;
		this.info = info;
	}
}
