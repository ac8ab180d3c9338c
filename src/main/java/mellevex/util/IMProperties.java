package mellevex.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Properties that are read from and written to files.
 */
public class IMProperties extends Properties {
	public void recRead(String path) {
		try (InputStream in = new FileInputStream(path)) {
			load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void recWrite(String path) {
		try (OutputStream out = new FileOutputStream(path)) {
			// store adds a comment line with the current time; key order in the file is not kept.
			store(out, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Sets one key in a properties file, keeping the others; creates the file when missing.
	 */
	public static synchronized void setValueInFile(String file, String key, String value) {
		IMProperties p = new IMProperties();
		// A missing file starts empty; an unreadable one throws UncheckedIOException.
		if (new java.io.File(file).exists())
			p.recRead(file);
		p.setProperty(key, value);
		p.recWrite(file);
	}
}
