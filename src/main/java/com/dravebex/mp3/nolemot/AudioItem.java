/*
 * Immutable description of one track: where it is played from, what the list shows and its type.
 * Every field is final and set once by the constructor.
 */
package com.dravebex.mp3.nolemot;

/**One track of a playlist. */
final class AudioItem {

	/**A file path or a URL.*/
	final String path;
	final String title;
	final String description;
	/**The track's type, from the track types array.*/
	final String type;

	/**Constructor.
	 * @param path a file path or a URL
	 * @param title the title
	 * @param description the description
	 * @param type the track type */
	AudioItem(String path, String title, String description, String type) {
		this.path = path;
		this.title = title;
		this.description = description;
		this.type = type;
	}

}
