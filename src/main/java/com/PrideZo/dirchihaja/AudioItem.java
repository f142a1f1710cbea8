package com.PrideZo.dirchihaja;

import java.io.Serializable;

/**
 * One track of a playlist. The type is one of the track types of the resources, url or file.
 */
final class AudioItem implements Serializable {
	private static final long serialVersionUID = 1L;

	String path;
	String title;
	String description;
	String type;
	/** The last segment of the path. */
	String filename;
	/** Path of an image file for the track, or null. */
	String image;
	/** Filled by MediaInfo.read. */
	String duration;

	AudioItem(final String path, final String title, final String description, final String type) {
		this.path = path;
		this.title = title;
		this.description = description;
		this.type = type;
		// path must not be null; "/music/a.mp3" gives "a.mp3", and a path with no '/' is kept
		// whole.
		this.filename = path.substring(path.lastIndexOf('/') + 1);
	}
}
