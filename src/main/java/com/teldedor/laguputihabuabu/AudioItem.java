package com.teldedor.laguputihabuabu;

/** One track of a playlist. The type tells a stream ("stream") from a file. */
public class AudioItem {
	final String title;
	final String description;
	final String path;
	final String type;

	AudioItem(String title, String description, String path, String type) {
		this.title = title;
		this.description = description;
		this.path = path;
		this.type = type;
	}
}
