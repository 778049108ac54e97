package net.garnolia.server.share;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

/**
 * An open file or directory within an {@link SmbFileSystem}.
 *
 * <p>Reads and writes carry explicit offsets; there is no file pointer.
 */
public interface SmbOpenFile extends Closeable {

  /** This file's share-relative path. */
  String path();

  boolean isDirectory();

  // ======================================================================= metadata

  /** Current metadata. */
  SmbNodeInfo info() throws IOException;

  // ========================================================================== data

  /**
   * Reads at most {@code length} bytes from {@code offset} into {@code dest} starting at
   * {@code destOffset}, returning the number of bytes read.
   */
  int read(long offset, byte[] dest, int destOffset, int length) throws IOException;

  /** Writes {@code length} bytes from {@code src} at {@code offset}, returning the number written. */
  int write(long offset, byte[] src, int srcOffset, int length) throws IOException;

  /** Sets the end of file. */
  void setEndOfFile(long endOfFile) throws IOException;

  // ================================================================ SET_INFO setters

  /** Sets the creation, last-write and last-access times. */
  void setTimes(long creation, long lastWrite, long lastAccess) throws IOException;

  /**
   * Takes the full attribute set in one call.
   */
  void setAttributes(int fileAttributes) throws IOException;

  /** Marks or unmarks this handle delete-on-close. */
  void setDeleteOnClose(boolean deleteOnClose) throws IOException;

  /** Whether closing this handle deletes the file; {@code false} by default. */
  default boolean deletesOnClose() {
    // The default ignores setDeleteOnClose and always answers false.
    return false;
  }

  // ============================================================== flush / commit

  /** Commits what was written; does nothing by default. */
  default void commit() throws IOException {}

  /** Flushes everything written through this handle to the backend. */
  void flush() throws IOException;

  // ==================================================================== directories

  /** Lists the entries of this directory whose names match {@code pattern}. */
  List<SmbNodeInfo> list(String pattern) throws IOException;

  // ================================================================== close / delete

  /** Releases the handle. */
  @Override
  void close();

  /** Releases the handle when its connection is gone; by default the same as {@link #close()}. */
  default void abandon() {
    // With the default, losing the connection releases the handle exactly as an explicit close
    // does.
    close();
  }

  // ========================================================================== rename

  /** Tells the handle its new path after a rename; does nothing by default. */
  default void renamed(String newPath) {}

}
