package com.branevik.as2core.store;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * The folder where received bodies and their payloads wait, one folder a message, readable by this
 * process's user only.
 */
public final class Spool {

	private final Path root;

	public Spool(Path root) throws IOException {
		this.root = Files.createDirectories(root);
		restrictToOwner(root);
	}

	public Path root() {
		return root;
	}

	/** The folder of one message, made owner-only. */
	public Path create(String uuid) throws IOException {
		Path d = Files.createDirectories(root.resolve(uuid));
		restrictToOwner(d);
		return d;
	}

	/** Owner-only access where the file system has POSIX permissions. */
	public static void restrictToOwner(Path p) throws IOException {
		try {
			Files.setPosixFilePermissions(p, PosixFilePermissions.fromString(Files.isDirectory(p) ? "rwx------" : "rw-------"));
		} catch (UnsupportedOperationException notPosix) {
			// the platform's own access rules apply
		}
	}

	/** Deletes a folder and everything under it; a missing folder is no error. */
	public static void deleteTree(Path p) throws IOException {
		if (!Files.exists(p)) return;
		Files.walkFileTree(p, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException {
				Files.deleteIfExists(f);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(Path f, IOException e) throws IOException {
				if (e instanceof NoSuchFileException) return FileVisitResult.CONTINUE;
				throw e;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException {
				Files.deleteIfExists(d);
				return FileVisitResult.CONTINUE;
			}
		});
	}
}
