/*
 * Holds a track's artist, album and genre tags, stored as empty strings when missing, so readers
 * never see null.
 */
package com.dravebex.mp3.nolemot;

/**The tags read from a track's file. */
final class TrackInfo {

	final String artist;
	final String album;
	final String genre;

	/**Constructor; a missing tag is blank.
	 * @param artist the artist tag, or null
	 * @param album the album tag, or null
	 * @param genre the genre tag, or null */
	TrackInfo(String artist, String album, String genre) {
		this.artist = artist == null ? "" : artist;
		this.album = album == null ? "" : album;
		this.genre = genre == null ? "" : genre;
	}

}
