package branevik.server.ssh.synergy;

import com.sshtools.synergy.ssh.CachingDataWindow;
import com.sshtools.synergy.ssh.ChannelNG;

import branevik.handlers.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.reflect.Field;

/**
 * Wraps a channel's input stream so that a read only goes to the underlying
 * stream once the channel's cache holds data, or the stream or channel is
 * closed, or the remote side has sent EOF. Until then the read waits on the
 * cache, rechecking at least once a second.
 */
public class SSHSynergyOrderedInputStream extends InputStream {
  /**
   * Cached for all instances and set only under the class lock; the shared lookup runs once unless
   * it fails.
   */
  static Field local_window_field = null, cache_field = null;
  // Set once reflection against the channel internals has failed: stop retrying
  // and return the stream unwrapped.
  static boolean reflection_failed = false;

  InputStream in = null;
  ChannelNG<?> channel = null;
  Object window = null;
  CachingDataWindow cache = null;
  volatile boolean closed = false;

  SSHSynergyOrderedInputStream(InputStream in, ChannelNG<?> channel, Object window, CachingDataWindow cache) {
    this.in = in;
    this.channel = channel;
    this.window = window;
    this.cache = cache;
  }

  /**
   * Factory: falls back to the raw stream whenever the wrapping cannot be
   * set up (not a ChannelNG session, missing private members, or no window
   * or cache on the channel). Never throws.
   */
  static InputStream wrap(Object session, InputStream in) {
    if (!(session instanceof ChannelNG<?>)) {
      return in;
    }
    try {
      synchronized (SSHSynergyOrderedInputStream.class) {
        if (reflection_failed) {
          return in;
        }
        if (local_window_field == null) {
          Field w = ChannelNG.class.getDeclaredField("localWindow");
          Field c = ChannelNG.class.getDeclaredField("cache");
          w.setAccessible(true);
          c.setAccessible(true);
          cache_field = c;
          // Assigned last because its null check is what marks both fields as loaded.
          local_window_field = w;
        }
      }
      final Object window = local_window_field.get(session);
      final Object cache = cache_field.get(session);
      if (window == null || !(cache instanceof CachingDataWindow)) {
        return in;
      }
      return new SSHSynergyOrderedInputStream(in, (ChannelNG<?>) session, window, (CachingDataWindow) cache);
    } catch (final Throwable t) {
      // Any failure, including one in the reflective reads, turns wrapping off for every later
      // call.
      reflection_failed = true;
      Log.log("SSH_SERVER", 0,
          "SCP input stream not wrapped, an scp upload can hang:" + t);
      return in;
    }
  }

  @Override
  public int read() throws IOException {
    // Goes through the waiting read path; returns -1 at end of stream, otherwise 0 to 255.
    final byte[] b = new byte[1];
    final int i = this.read(b, 0, 1);
    return (i < 0 ? -1 : (b[0] & 0xff));
  }

  @Override
  public int read(final byte[] b, final int off, final int len) throws IOException {
    // A zero-length read returns at once and never waits.
    if (len == 0) {
      return 0;
    }

    while (true) {
      // The state check and the read are done under one lock on the window, so the read starts
      // from the state just tested.
      synchronized (window) {
        if (closed || channel.isClosed() || channel.isRemoteEOF() || cache.hasRemaining()) {
          return in.read(b, off, len);
        }
      }
      synchronized (cache) {
        boolean interrupted = false;
        try {
          // Rechecked under the cache lock so data arriving between the two blocks does not cause
          // a wait. The one second timeout bounds a missed notify.
          if (!cache.hasRemaining()) {
            cache.wait(1000);
          }
        }
        catch (final InterruptedException e) {
          interrupted = true;
        }
        if (interrupted) {
          // Catching InterruptedException clears the thread's interrupt flag; only this exception
          // reports it.
          throw new InterruptedIOException("The thread was interrupted");
        }
      }
    }
  }

  @Override
  public int available() throws IOException {
    synchronized (window) {
      return in.available();
    }
  }

  @Override
  public void close() throws IOException {
    // Set before the notify so a woken reader sees it and falls through to in.read.
    closed = true;
    in.close();
    synchronized (cache) {
      cache.notifyAll();
    }
  }
}
