package com.ixdaren.jah.khalib;

/**
 * A track of the playlist as the activity lists it: its title, and the path of its source file
 * under the playlist's root.
 */
final class AudioItem
{
	final String title;
	final String path;

	AudioItem(String title, String path)
	{
		this.title = title;
		this.path = path;
	}

	/**
	 * The list shows the title.
	 */
	@Override
	public String toString()
	{
		return title;
	}
}
