package com.braratra;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import fi.iki.elonen.NanoHTTPD;

/** Serves a book's media (audio, video) from its zip over HTTP on the loopback address. */
public class EpubMediaManager extends NanoHTTPD {
	private static final String HOST = "127.0.0.1";
	private static EpubMediaManager instance;
	private ZipManager zipManager;

	private EpubMediaManager() {
		super(HOST, 0);
	}

	public static void createInstance() {
		instance = new EpubMediaManager();
		try {
			instance.start();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static EpubMediaManager getInstance() {
		return instance;
	}

	public void setZipManager(ZipManager zipManager) {
		this.zipManager = zipManager;
	}

	public String getLocalHostPath() {
		return "http://" + HOST + ":" + getListeningPort();
	}

	public void destroy() {
		stop();
	}

	@Override
	public Response serve(IHTTPSession session) {
		// The URI's leading slash is dropped, so "/OEBPS/audio/track.mp3" asks the zip for
		// "OEBPS/audio/track.mp3". A file of length 0 gets 404, the same as a missing one.
		String path = session.getUri().substring(1);
		if (zipManager.getFileLength(path) == 0) {
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found: " + path);
		}
		byte[] bytes = zipManager.getBytesFromZip(path);
		if (bytes == null) {
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Can't read: " + path);
		}
		return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(path),
				new ByteArrayInputStream(bytes), bytes.length);
	}
}
