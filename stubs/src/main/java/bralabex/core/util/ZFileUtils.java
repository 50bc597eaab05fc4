/*
 * Replacement for the maker's bralabex.core.util.ZFileUtils (the core module cannot be had),
 * written from its callers over java.nio.file.
 */
package bralabex.core.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public abstract class ZFileUtils {

	/**
	 * @return the extension without its dot, "" when there is none
	 */
	public static String getExtension(String fileName) {
		if (fileName == null) {
			return null;
		}
		int dot = fileName.lastIndexOf('.');
		return dot < 0 || dot < Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) ? "" : fileName.substring(dot + 1);
	}

	public static String getExtension(Path path) {
		return getExtension(path.getFileName().toString());
	}

	public static String getNameWithoutExt(Path path) {
		String name = path.getFileName().toString();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	public static void mkdirsIfNotExists(Path dir) {
		try {
			Files.createDirectories(dir);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * @return the path with '/' as its separator
	 */
	public static String toUrlFormat(Path path) {
		return path.toString().replace('\\', '/');
	}

	/**
	 * Writes the bytes, creating the parent directories first.
	 */
	public static void writeBytes(byte[] bytes, Path path) throws IOException {
		if (path.getParent() != null) {
			Files.createDirectories(path.getParent());
		}
		Files.write(path, bytes);
	}

	public static byte[] readBytes(Path path) throws IOException {
		return Files.readAllBytes(path);
	}

	public static String readString(Path path) throws IOException {
		return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
	}

	public static void deleteIfExists(Path path) {
		try {
			Files.deleteIfExists(path);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * @return the file path of a class-path resource, null when there is none or it is not a file
	 */
	public static Path getClassResourcePath(Class<?> cls, String absResourcePath) {
		URL url = cls.getResource(absResourcePath);
		if (url == null || !"file".equals(url.getProtocol())) {
			return null;
		}
		try {
			return Paths.get(url.toURI());
		} catch (URISyntaxException e) {
			return null;
		}
	}
}
