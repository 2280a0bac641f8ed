/*
 * Reads a book's files by their path inside its zip, either as bytes or as a length.
 */
package com.braratra;

public interface ZipManager {
	byte[] getBytesFromZip(String path);

	int getFileLength(String path);
}
