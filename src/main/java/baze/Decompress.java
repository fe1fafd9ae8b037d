/*
 * Extracts a zip archive into a folder: the constructor creates that folder up front, then unzip
 * reads the entries in archive order, creating folders for directory entries and copying each
 * file's bytes through a 1 KB buffer to the same relative path.
 */
package baze;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks every entry of a zip file into a folder; folder entries become folders.
 */
public class Decompress {
	private String zipFile;
	private String location;

	public Decompress(String zipFile, String location) {
		this.zipFile = zipFile;
		this.location = location;
		new File(location).mkdirs();
	}

	public void unzip() throws IOException {
		ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
		ZipEntry ze;
		byte[] buffer = new byte[1024];
		while ((ze = zin.getNextEntry()) != null) {
			File f = new File(location, ze.getName());
			if (ze.isDirectory()) {
				f.mkdirs();
				continue;
			}
			// A file entry may come before, or without, an entry for its own folder.
			f.getParentFile().mkdirs();
			FileOutputStream fout = new FileOutputStream(f);
			int length;
			while ((length = zin.read(buffer)) > 0) {
				fout.write(buffer, 0, length);
			}
			fout.close();
			zin.closeEntry();
		}
		zin.close();
	}
}
