/*
 * Defines the constants, tunable settings and frame encoding for a multiplexed tunnel protocol,
 * where each frame is a type byte, a channel int, a length int and that many payload bytes. read
 * decodes one frame, and write/writeFrame encode one while locking on the output stream so frames
 * from concurrent writers don't interleave. Settings come first from server_settings, then from
 * crushmft.* system properties, then from a default, and most are clamped to a fixed range.
 * Helpers cover UTF-8 payload text, key=value parsing, log tags and digit grouping.
 */
package branevik.server.daemon;

import branevik.handlers.Log;
import branevik.server.ServerStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Properties;

// DMZ6 - multiplexed multi-channel tunnel protocol.
//
// Wire frame (both directions):
//   byte type + int channelId + int payloadLen + payload

public class DMZ6
{
	public static final int HELLO = 'H';
	public static final int WELCOME = 'W';
	public static final int OPEN = 'O';
	public static final int DATA = 'D';
	public static final int ACK = 'A';
	public static final int CLOSE = 'C';
	public static final int RESUME = 'R';
	public static final int PING = 'P';
	public static final int PONG = 'Q';
	public static final int ABORT = 'X';
	public static final int STOP = 'S';

	public static final int CONTROL_CHANNEL = 0;
	/**
	 * Nine bytes: the type byte plus the two 4-byte ints that read consumes before the payload.
	 */
	public static final int HEADER_LEN = 1 + 4 + 4;

	public static final int FLAG_BYTE = 0x36;

	// channel payload specials
	public static final String SPEC_DATA = "DATA:";
	public static final String SPEC_REVERSE = "REVERSE:";
	public static final String SPEC_PROXY = "PROXY:";
	public static final String SPEC_EXEC = "EXEC";
	public static final String SPEC_LOG = "LOG";
	public static final String SPEC_HOP = "HOP:";
	public static final String SPEC_HOPIN = "HOPIN:";

	public static final int MAX_DATA = 32 * 1024;
	public static final int BUFFER_START = 16 * 1024;
	// hard cap on a frame payload, so a corrupt length can't exhaust memory
	public static final int MAX_PAYLOAD = 64 * 1024 * 1024;

	// ---- settings: concurrent links, window, ping, park, etc (overridable via
	// ---- server_settings / crushmft.* properties).

	public static int links()
	{return bounded(setting("dmz6_links", 4), 1, 64);}

	/**
	 * Default is 1 MiB, clamped to 64 KiB through 64 MiB, so a setting of 10000 becomes 65536.
	 */
	public static int window()
	{return bounded(setting("dmz6_window", 1024 * 1024), 64 * 1024, 64 * 1024 * 1024);}

	public static int pingSeconds()
	{return bounded(setting("dmz6_ping", 5), 1, 300);}

	public static int timeoutSeconds()
	{return bounded(setting("dmz6_timeout", 20), 5, 600);}

	public static boolean resume()
	{return setting("dmz6_resume", 1) != 0;}

	public static int parkSeconds()
	{return bounded(setting("dmz6_park", 120), 5, 3600);}

	public static int reuseSeconds()
	{return bounded(setting("dmz6_reuse", 5), 0, 60);}

	public static int dumpSeconds()
	{return bounded(setting("dmz6_dump", 60), 5, 3600);}

	public static boolean ssl()
	{return setting("dmz6_ssl", 1) != 0;}

	/**
	 * Clamps v into [min, max]; bounded(0, 1, 64) gives 1 and bounded(100, 1, 64) gives 64.
	 */
	private static int bounded(int v, int min, int max)
	{return v < min ? min : (v > max ? max : v);}

	/**
	 * "true" and "false" map to 1 and 0 so boolean settings share this path; an empty or
	 * unparsable server value falls through to the system property, and an unparsable property
	 * yields def.
	 */
	static int setting(String name, int def)
	{
		try
		{
			// Server settings are consulted only once ServerStatus.thisObj and the settings map
			// exist; otherwise only the property and default apply.
			if (ServerStatus.thisObj != null && ServerStatus.server_settings != null && ServerStatus.server_settings.get(name) != null)
			{
				String s = ServerStatus.server_settings.get(name).toString().trim();
				if (s.equalsIgnoreCase("true"))
					return 1;
				if (s.equalsIgnoreCase("false"))
					return 0;
				if (!s.equals(""))
					return Integer.parseInt(s);
			}
		}catch (Throwable e){}
		try
		{
			String s = System.getProperty("crushmft." + name, "").trim();
			if (s.equalsIgnoreCase("true"))
				return 1;
			if (s.equalsIgnoreCase("false"))
				return 0;
			if (s.equals(""))
				return def;
			return Integer.parseInt(s);
		}catch (Throwable e){return def;}
	}

	// ---- wire helpers

	public static class Frame
	{
		public int type = 0;
		public int channel = 0;
		public byte[] b = null;

		public Frame(int type, int channel, byte[] b)
		{
			this.type = type;
			this.channel = channel;
			this.b = b;
		}

		public String text()
		{
			try
			{
				// Falls back to the platform charset if UTF8 decoding throws.
				return new String(b, "UTF8");
			}catch (Exception e)
			{
				return new String(b);
			}
		}

		public String toString()
		{
			String s = ((char) type) + " ch=" + channel + " len=" + b.length;
			// Only non-DATA payloads of 1 to 255 bytes are appended as text.
			if (type != DATA && b.length > 0 && b.length < 256)
				s += " [" + text() + "]";
			return s;
		}
	}

	public static Frame read(DataInputStream in) throws IOException
	{
		int type = in.readUnsignedByte();
		int channel = in.readInt();
		int len = in.readInt();
		// The length is checked before allocating, so a negative or oversized value throws instead
		// of allocating the buffer.
		if (len < 0 || len > MAX_PAYLOAD)
			throw new IOException("DMZ6: bad frame length " + len + " for type " + ((char) type) + " on channel " + channel);
		byte[] b = new byte[len];
		// Blocks until the whole payload arrives, or throws EOFException if the stream ends first.
		in.readFully(b);
		return new Frame(type, channel, b);
	}

	// writes a frame and flushes the stream
	public static void write(DataOutputStream out, int type, int channel, byte[] b, int off, int len) throws IOException
	{
		// writeFrame locks the same monitor again, which is reentrant; holding it across the flush
		// keeps a whole frame together.
		synchronized (out)
		{
			writeFrame(out, type, channel, b, off, len);
			out.flush();
		}
	}

	// frame write without flush
	public static void writeFrame(DataOutputStream out, int type, int channel, byte[] b, int off, int len) throws IOException
	{
		synchronized (out)
		{
			out.writeByte(type);
			out.writeInt(channel);
			out.writeInt(len);
			// With len 0 only the header is written, so b is not touched.
			if (len > 0)
				out.write(b, off, len);
		}
	}

	public static void write(DataOutputStream out, int type, int channel, String payload) throws IOException
	{
		byte[] b = text(payload);
		write(out, type, channel, b, 0, b.length);
	}

	public static byte[] text(String s)
	{
		try
		{
			return s.getBytes("UTF8");
		}catch (Exception e)
		{
			return s.getBytes();
		}
	}

	// properties from a simple space separated key=value payload
	public static Properties kv(String s)
	{
		Properties p = new Properties();
		// Splits on single spaces; tokens without '=' or starting with '=' are ignored and a
		// repeated key keeps its last value, so "a=1 b==2 =c" gives a=1 and b="=2".
		String[] parts = s.trim().split(" ");
		for (int x = 0; x < parts.length; x++)
		{
			int eq = parts[x].indexOf("=");
			if (eq > 0)
				p.put(parts[x].substring(0, eq), parts[x].substring(eq + 1));
		}
		return p;
	}

	// ---- logging (log lines carry the DMZ6 prefix)

	public static void log(int level, String where, String what)
	{Log.log("DMZ", level, "DMZ6 " + where + " " + what);}

	public static void log(int level, String where, Throwable t)
	{
		Log.log("DMZ", level, "DMZ6 " + where + " " + t);
		// The stack trace is logged one level above the message, capped at 3: level 1 traces at 2,
		// and levels 2 and 3 both trace at 3.
		Log.log("DMZ", (level + 1) > 3 ? 3 : (level + 1), t);	// stack trace one level higher, capped at 3
	}

	public static boolean stopping()
	{
		// Any Throwable while reading the flag is treated as not shutting down.
		try
		{return ServerStatus.shutting_down;}catch (Throwable t){return false;}
	}

	public static boolean logging(int level)
	{return Log.log("DMZ", level, "");}

	// log line prefix with the session id and link, optionally with the channel
	public static String tag(String session, int link)
	{return "[sess=" + session + " link=" + link + "]";}

	public static String tag(String session, int link, int channel)
	{return "[sess=" + session + " link=" + link + " ch=" + channel + "]";}

	// comma separated form of a count
	public static String bytes(long n)
	{
		String s = Long.toString(n);
		StringBuffer out = new StringBuffer();
		int count = 0;
		// Walks digits from the right, inserting a comma after every third unless at the leftmost
		// character, so 1234567 becomes "1,234,567".
		for (int x = s.length() - 1; x >= 0; x--)
		{
			out.insert(0, s.charAt(x));
			count++;
			if (count % 3 == 0 && x > 0)
				out.insert(0, ",");
		}
		return out.toString();
	}
}
