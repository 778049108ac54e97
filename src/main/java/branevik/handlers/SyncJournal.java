package branevik.handlers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 Journal of sync events, one folder per sync under root:
 &lt;root&gt;/&lt;folder&gt;/&lt;YYYYMMDD&gt;.&lt;writer&gt;.jnl.
 Every server appends only to its own file per sync and day; other servers'
 files are re-read to merge their lines. A line is
 "rid\ttime\tevent\tclient id\tprior md5\tpath".
 */
public class SyncJournal {

	static public final String EXT = ".jnl";
	static public final String WRITERS = ".writers";
	static final String HEADER = "# BraneVik sync journal 1: id, time (UTC), event, client id, prior md5, path\n";
	/**
	 * Six tabs push any torn fragment this completes past five tabs, so parse() rejects the joined
	 * line, and the newline lets the next line start clean.
	 */
	static final String TORN = "\t\t\t\t\t\t#cut\n";
	static final long DAY_MS = 86400000L;
	static final long WINDOW_MS = 600000L;// tolerance around "now" when choosing the current day files
	/**
	 * A longer line is dropped by read(), but reading carries on past it.
	 */
	static final int MAX_LINE = 1048576;
	static final long MAX_TIME = 253402300799999L;// 9999-12-31T23:59:59.999Z: highest representable day key
	static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;
	static final long WRITER_TOUCH_MS = 300000L;// how often a writer's marker mtime is refreshed
	static final long WRITER_ALIVE_MS = 3600000L;// a marker untouched this long is dead
	static final long WRITER_DAYS = 35L;// dead markers are deleted after this many days

	public interface Logger {
		void log(int level,String line);

		void log(int level,Throwable t);
	}

	public static final class Entry {
		public final long rid;
		public final String type;
		public final String clientid;
		public final String md5;
		public final String path;
		long seen=0L;// local monotonic ms at which this entry was added or first read
		String src="";// writer of the file this came from; the order rids tie on, so every server sorts shared rids the same way

		Entry(long rid,String type,String clientid,String md5,String path) {
			this.rid=rid;
			this.type=type;
			this.clientid=clientid;
			this.md5=md5;
			this.path=path;
		}
	}

	interface LineSink {
		void line(String text);
	}

	final File root;
	final File writersDir;
	final String writer;
	final String ownSuffix;
	final String stamp;
	final LongSupplier clock;
	final Logger log;
	final ConcurrentHashMap<String,Sync> syncs=new ConcurrentHashMap<String,Sync>();
	final Object writersLock=new Object();
	volatile String[] otherWriters=new String[0];
	long lastWriters=0L;
	long lastStampCheck=0L;
	long lastTouch=0L;
	volatile long lastComplaint=0L;
	volatile boolean closed=false;
	Thread flusher=null;

	// cluster=true treats the journal as shared even when no other writer is registered
	public volatile boolean cluster=false;

	public volatile long settleMs=Long.getLong("crushmft.sync.journal.settle_ms",5000L);// since() holds entries younger than this once others write
	public volatile int tailMax=Integer.getInteger("crushmft.sync.journal.tail",20000);// most recent entries cached per folder
	public volatile long refreshMs=1000L;// min interval for re-reading other servers' files
	public volatile long writersMs=10000L;// min interval for re-listing the .writers registry
	public volatile long idleCloseMs=600000L;// close the append handle after this long idle
	public volatile long idleDropMs=1800000L;// drop a stream's state after this long idle

	final class Sync {
		final String id;
		final File dir;
		final ArrayList<Entry> tail=new ArrayList<Entry>();// newest entries, rid-ordered (rid, then src)
		long floor=Long.MIN_VALUE;// tail covers every line with rid above the floor
		long lastRid=0L;// highest rid this process has seen for the stream
		boolean loaded=false;
		boolean dead=false;
		final HashMap<String,Long> offsets=new HashMap<String,Long>();
		final HashSet<String> done=new HashSet<String>();// closed, fully read files: never re-opened
		FileChannel out=null;
		String outDay="";
		boolean dirty=false;
		long lastRefresh=0L;
		long lastList=0L;
		long lastUsed=0L;

		Sync(String id) {
			this.id=id;
			dir=new File(root,folderName(id));
		}
	}

	public SyncJournal(File root,String writer,LongSupplier clock,Logger log) {
		this.root=root;
		writersDir=new File(root,WRITERS);
		this.writer=cleanWriter(writer);
		this.ownSuffix="."+this.writer+EXT;
		// Random per process: if another process registers the same writer name, its marker holds
		// a different stamp, and refreshWriters() notices.
		this.stamp=Long.toString(System.nanoTime(),36)+"-"+Long.toString((long)(Math.random()*Long.MAX_VALUE),36);
		this.clock=clock;
		this.log=log;
		// Registers this writer before the flusher starts, so peers can see this server from the
		// start.
		refreshWriters(true);// registers this writer
		flusher=new Thread(new Runnable() {
			public void run() {
				while (!closed) {
					try {
						Thread.sleep(1000);
						tick();
					} catch (InterruptedException e) {
						return;
					} catch (Throwable e) {
						complain(e);
					}
				}
			}
		}, "SyncJournal:flush");
		// A daemon thread, so it never keeps the JVM alive; close() interrupts it.
		flusher.setDaemon(true);
		flusher.start();
	}

	public File root() {
		return root;
	}

	public String writer() {
		return writer;
	}

	public boolean closed() {
		return closed;
	}

	public boolean others() {
		return cluster||otherWriters.length>0;
	}

	// monotonic milliseconds: immune to wall-clock steps, comparable across threads of this process
	static long mono() {
		return System.nanoTime()/1000000L;
	}

	/**
	 * Keeps only A-Z, a-z, 0-9, '_' and '-', up to 40 chars. An empty result becomes "n0". The
	 * writer name is part of file names, so it must never hold '.' or a path separator.
	 */
	static String cleanWriter(String s) {
		StringBuilder sb=new StringBuilder();
		for (int x=0;s!=null&&x<s.length()&&sb.length()<40;x++) {
			char c=s.charAt(x);
			if ((c>='A'&&c<='Z')||(c>='a'&&c<='z')||(c>='0'&&c<='9')||c=='_'||c=='-')
				sb.append(c);
		}
		return sb.length()==0?"n0":sb.toString();
	}

	/**
	 * Percent-encodes every UTF-8 byte outside A-Z, a-z, 0-9, '_' and '-', so "a b" gives "a%20b".
	 * A name over 120 chars becomes its first 80 chars, "~" and 32 hex digits of SHA-256, 113
	 * chars in all. Null and "" both map to "~".
	 */
	static public String folderName(String syncId) {
		byte[] b=(syncId==null?"":syncId).getBytes(StandardCharsets.UTF_8);
		StringBuilder sb=new StringBuilder();
		for (int x=0;x<b.length;x++) {
			int c=b[x]&0xff;
			if ((c>='A'&&c<='Z')||(c>='a'&&c<='z')||(c>='0'&&c<='9')||c=='_'||c=='-')
				sb.append((char)c);
			else
				sb.append('%').append(Character.toUpperCase(Character.forDigit(c>>4,16))).append(Character.toUpperCase(Character.forDigit(c&15,16)));
		}
		String name=sb.toString();
		if (name.length()>120)// too long for path limits: a stable hash-tail name keeps it findable
			name=name.substring(0,80)+"~"+hash(b).substring(0,32);
		// On Windows these names refer to devices and cannot be created
		String up=name.toUpperCase();
		if (name.isEmpty()||up.equals("CON")||up.equals("PRN")||up.equals("AUX")||up.equals("NUL")||(up.length()==4&&(up.startsWith("COM")||up.startsWith("LPT"))&&Character.isDigit(up.charAt(3))))
			name=name+"~";
		return name;
	}

	static String hash(byte[] b) {
		try {
			byte[] d=MessageDigest.getInstance("SHA-256").digest(b);
			StringBuilder sb=new StringBuilder();
			for (int x=0;x<d.length;x++)
				sb.append(Character.forDigit((d[x]>>4)&15,16)).append(Character.forDigit(d[x]&15,16));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Clamped to 0..MAX_TIME so any long gives an 8-digit key. For example, 86400000 is epoch day
	 * 1, which gives 19700102.
	 */
	static public String day(long ms) {
		if (ms<0L)
			ms=0L;
		if (ms>MAX_TIME)
			ms=MAX_TIME;
		return LocalDate.ofEpochDay(ms/DAY_MS).format(DAY);
	}

	static long dayStart(String day) {
		return LocalDate.parse(day,DAY).toEpochDay()*DAY_MS;
	}

	/**
	 * Accepts only "YYYYMMDD.<writer>.jnl" with a writer of at least one char, hence the minimum
	 * of 14 chars. Any other name gives "".
	 */
	static String dayOf(String name) {
		if (name.endsWith(EXT)&&name.length()>=10+EXT.length()&&name.charAt(8)=='.') {
			for (int x=0;x<8;x++)
				if (name.charAt(x)<'0'||name.charAt(x)>'9')
					return "";
			return name.substring(0,8);
		}
		return "";
	}

	static String[] list(File dir) {
		String[] names=dir.list();
		if (names==null)
			return new String[0];
		ArrayList<String> out=new ArrayList<String>();
		for (int x=0;x<names.length;x++)
			if (!dayOf(names[x]).isEmpty())
				out.add(names[x]);
		String[] a=out.toArray(new String[0]);
		Arrays.sort(a);
		return a;
	}

	/**
	 * Tab, CR and LF become spaces, so a field can never split the line. Null becomes "".
	 */
	static String token(String s) {
		if (s==null||(s.indexOf('\t')<0&&s.indexOf('\n')<0&&s.indexOf('\r')<0))
			return s==null?"":s;
		return s.replace('\t',' ').replace('\n',' ').replace('\r',' ');
	}

	/**
	 * The backslash is doubled first, so an escaped "\t" can never be mistaken for an original
	 * backslash followed by 't'.
	 */
	static String escape(String s) {
		if (s.indexOf('\\')<0&&s.indexOf('\t')<0&&s.indexOf('\n')<0&&s.indexOf('\r')<0)
			return s;
		StringBuilder sb=new StringBuilder(s.length()+8);
		for (int x=0;x<s.length();x++) {
			char c=s.charAt(x);
			if (c=='\\')
				sb.append("\\\\");
			else if (c=='\t')
				sb.append("\\t");
			else if (c=='\n')
				sb.append("\\n");
			else if (c=='\r')
				sb.append("\\r");
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * A lone trailing backslash is kept as it is. Any other escaped char stands for itself.
	 */
	static String unescape(String s) {
		if (s.indexOf('\\')<0)
			return s;
		StringBuilder sb=new StringBuilder(s.length());
		for (int x=0;x<s.length();x++) {
			char c=s.charAt(x);
			if (c=='\\'&&x+1<s.length()) {
				x++;
				char n=s.charAt(x);
				if (n=='t')
					sb.append('\t');
				else if (n=='n')
					sb.append('\n');
				else if (n=='r')
					sb.append('\r');
				else
					sb.append(n);
			} else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * The time field is the wall clock at the write, not the rid. The two differ once rids run
	 * ahead of a clock that stepped back.
	 */
	static String line(Entry e,long now) {
		return e.rid+"\t"+Instant.ofEpochMilli(now)+"\t"+e.type+"\t"+e.clientid+"\t"+e.md5+"\t"+escape(e.path)+"\n";
	}

	/**
	 * The line must have exactly five tabs. The path is escaped, so it holds no raw tab. Fewer or
	 * more tabs, or a non-numeric rid, give null.
	 */
	static Entry parse(String line) {
		int len=line.length();
		if (len>0&&line.charAt(len-1)=='\r')
			len--;
		if (len==0||line.charAt(0)=='#')
			return null;// empty or comment line
		int[] t=new int[5];
		int n=0;
		for (int x=0;x<len;x++)
			if (line.charAt(x)=='\t') {
				if (n==5)
					return null;
				t[n++]=x;
			}
		if (n!=5)
			return null;// torn or foreign line
		long rid;
		try {
			rid=Long.parseLong(line.substring(0,t[0]));
		} catch (NumberFormatException e) {
			return null;
		}
		return new Entry(rid,line.substring(t[1]+1,t[2]).intern(),line.substring(t[2]+1,t[3]).intern(),line.substring(t[3]+1,t[4]),unescape(line.substring(t[4]+1,len)));
	}

	// Returns the offset just past the final complete line - which may precede the
	// current end of file while a line is still being written.
	static long read(File f,long offset,boolean create,LineSink sink) throws IOException {
		FileChannel ch=null;
		try {
			// With create, the file is opened read-write, and an empty file is made when it is
			// missing. If that fails, the file is opened read-only. A missing file returns offset
			// unchanged.
			if (create) {
				try {
					f.getParentFile().mkdirs();
					ch=FileChannel.open(f.toPath(),StandardOpenOption.READ,StandardOpenOption.WRITE,StandardOpenOption.CREATE);
				} catch (IOException e) {
					// fall back to reading it read-only
				}
			}
			if (ch==null)
				ch=FileChannel.open(f.toPath(),StandardOpenOption.READ);
		} catch (NoSuchFileException e) {
			return offset;
		}
		try {
			long size=ch.size();
			// A file no longer than offset, shrunk ones included, yields no lines.
			if (size<=offset)
				return offset;
			ch.position(offset);
			ByteBuffer buf=ByteBuffer.allocate(65536);
			byte[] a=buf.array();
			ByteArrayOutputStream cur=new ByteArrayOutputStream(256);
			boolean tooLong=false;
			long end=offset;
			for (long pos=offset;pos<size;) {
				buf.clear();
				int n=ch.read(buf);
				if (n<=0)
					break;
				for (int x=0;x<n;x++) {
					byte c=a[x];
					if (c==(byte)'\n') {
						end=pos+x+1L;
						// Empty lines are never passed to the sink.
						if (!tooLong&&cur.size()>0)
							sink.line(new String(cur.toByteArray(),StandardCharsets.UTF_8));
						cur.reset();
						tooLong=false;
					} else if (cur.size()<MAX_LINE)
						cur.write(c);
					else
						tooLong=true;// corrupt: drop this line only, never the file
				}
				pos+=n;
			}
			return end;
		} finally {
			ch.close();
		}
	}

	/**
	 * Lists live peers at most every writersMs unless forced. force is only used at construction,
	 * so a stamp mismatch there is a first registration, not a clash.
	 */
	void refreshWriters(boolean force) {
		synchronized (writersLock) {
			long m=mono();
			if (!force&&m-lastWriters<writersMs)
				return;
			lastWriters=m;
			try {
				File own=new File(writersDir,writer);
				// Every 30 s the own marker is re-read. A foreign stamp means another process
				// shares this writer name, and the marker is reclaimed.
				if (force||m-lastStampCheck>30000L) {
					lastStampCheck=m;
					String has="";
					try {
						has=new String(Files.readAllBytes(own.toPath()),StandardCharsets.UTF_8).trim();
					} catch (IOException e) {
						// not registered yet
					}
					if (!has.equals(stamp)) {
						if (!force&&!has.isEmpty())
							log.log(0,"SYNC journal: another server writes "+root+" under the same name ("+writer+"), and their lines can damage each other. Give every server of the cluster its own activity_node_id.");
						writersDir.mkdirs();
						Files.write(own.toPath(),stamp.getBytes(StandardCharsets.UTF_8));
						lastTouch=m;
					} else if (m-lastTouch>WRITER_TOUCH_MS) {
						lastTouch=m;
						own.setLastModified(System.currentTimeMillis());// liveness marker only
					}
				}
				String[] names=writersDir.list();
				ArrayList<String> out=new ArrayList<String>();
				long wall=System.currentTimeMillis();
				for (int x=0;names!=null&&x<names.length;x++) {
					String n=names[x];
					if (n.equals(writer)||!n.equals(cleanWriter(n)))
						continue;// own marker, or stray file
					File f=new File(writersDir,n);
					long lm=f.lastModified();
					// lastModified is 0 for a vanished marker, which is then neither deleted nor
					// counted alive.
					if (lm>0L&&lm<wall-WRITER_DAYS*DAY_MS)
						f.delete();// stale marker, gone for good
					else if (lm>=wall-WRITER_ALIVE_MS)
						out.add(n);// recently touched = alive; older markers are ignored until they age out
				}
				String[] a=out.toArray(new String[0]);
				Arrays.sort(a);
				// Sorted, so Arrays.equals only reports real membership changes.
				if (!Arrays.equals(a,otherWriters)) {
					if (a.length>0)
						log.log(0,"SYNC journal: "+root+" is shared with "+Arrays.asList(a)+", this server is "+writer);
					otherWriters=a;
				}
			} catch (Throwable t) {
				complain(t);
			}
		}
	}

	/**
	 * putIfAbsent makes racing callers share one Sync per id.
	 */
	Sync sync(String syncId) {
		String id=syncId==null?"":syncId;
		Sync s=syncs.get(id);
		if (s!=null)
			return s;
		Sync made=new Sync(id);
		s=syncs.putIfAbsent(id,made);
		return s==null?made:s;
	}

	void use(Sync s) {
		s.lastUsed=mono();
		if (!s.loaded)
			load(s);
		else
			refresh(s);
	}

	/**
	 * Rebuilds all tracking from disk: the tail, offsets and done files. It reads only day files
	 * from `from` onward.
	 */
	void load(Sync s) {
		s.loaded=true;
		s.tail.clear();
		s.offsets.clear();
		s.done.clear();
		refreshWriters(false);
		long now=clock.getAsLong();
		long m=mono();
		String[] names=list(s.dir);
		// start from today, or from the newest day on file when that is older
		String today=day(now),newest=names.length==0?"":dayOf(names[names.length-1]),from=newest.isEmpty()||newest.compareTo(today)>=0?today:newest;
		// Example: if today's files exist, floor is today's midnight minus 1 ms, so rids from
		// midnight on are cached.
		s.floor=names.length==0?Long.MIN_VALUE:dayStart(from)-1L;// nothing below the oldest day read
		ArrayList<Entry> got=new ArrayList<Entry>();
		for (int x=0;x<names.length;x++) {
			String d=dayOf(names[x]);
			if (d.compareTo(from)<0)
				continue;
			String src=writerOf(names[x]);
			try {
				long end=read(new File(s.dir,names[x]),0L,false,new LineSink() {
					public void line(String t) {
						Entry e=parse(t);
						if (e==null)
							return;
						e.src=src;
						got.add(e);
					}
				});
				s.offsets.put(names[x],end);
				// A day is done once now passes its end plus WINDOW_MS. Its files are then never
				// read again.
				if (now>=dayStart(d)+DAY_MS+WINDOW_MS)
					s.done.add(names[x]);
			} catch (IOException e) {
				complain(e);
			}
		}
		// rid, then writer
		got.sort(BY_RID);
		for (int x=0;x<got.size();x++) {
			Entry e=got.get(x);
			e.seen=e.rid<now-60000L?0L:m;// entries older than a minute count as settled
			if (e.rid>s.lastRid)
				s.lastRid=e.rid;
		}
		s.tail.addAll(got);
		s.lastRefresh=m;
		s.lastList=m;
		trim(s);
	}

	static final Comparator<Entry> BY_RID=new Comparator<Entry>() {
		public int compare(Entry a,Entry b) {
			return a.rid<b.rid?-1:a.rid>b.rid?1:a.src.compareTo(b.src);
		}
	};

	/**
	 * Assumes a name dayOf() accepted: it is the text between "YYYYMMDD." and ".jnl".
	 */
	static String writerOf(String name) {
		return name.substring(9,name.length()-EXT.length()).intern();
	}

	// Insert keeping (rid, writer) order: after all rids <= e.rid, and against a
	// shared rid after lower writers.
	static int place(ArrayList<Entry> list,Entry e) {
		// Starts past every entry with rid <= e.rid, then steps back over same-rid entries with a
		// higher writer.
		int x=above(list,e.rid);
		while (x>0&&list.get(x-1).rid==e.rid&&list.get(x-1).src.compareTo(e.src)>0)
			x--;
		return x;
	}

	/**
	 * Returns the index of the first entry with rid > rid, or size() if there is none.
	 */
	static int above(ArrayList<Entry> list,long rid) {
		int lo=0,hi=list.size();
		while (lo<hi) {
			int mid=(lo+hi)>>>1;
			if (list.get(mid).rid<=rid)
				lo=mid+1;
			else
				hi=mid;
		}
		return lo;
	}

	// Absorb other servers' lines: their current day files, and every tracked
	// file that is not yet done, each read on from its last offset.
	void refresh(Sync s) {
		long m=mono();
		// Re-reads are rate-limited per stream. Solo servers return after refreshing the registry.
		if (m-s.lastRefresh<refreshMs)
			return;
		s.lastRefresh=m;
		refreshWriters(false);
		if (!others())
			return;
		long now=clock.getAsLong();
		// re-read the current days of the other servers in the window...
		String d1=day(now-WINDOW_MS),d2=day(now+WINDOW_MS);
		LinkedHashSet<String> probe=new LinkedHashSet<String>();
		String[] ow=otherWriters;
		for (int x=0;x<ow.length;x++) {
			probe.add(d1+"."+ow[x]+EXT);
			if (!d2.equals(d1))
				probe.add(d2+"."+ow[x]+EXT);
		}
		// pick up day files not yet tracked
		if (m-s.lastList>30000L) {
			s.lastList=m;
			String from=day(s.floor==Long.MIN_VALUE?0L:s.floor+1L);
			String[] names=list(s.dir);
			for (int x=0;x<names.length;x++)
				if (dayOf(names[x]).compareTo(from)>=0&&!s.offsets.containsKey(names[x]))
					s.offsets.put(names[x],0L);// newly appeared file
		}
		// ...and tracked files that are not done yet
		for (String name:s.offsets.keySet())
			if (!s.done.contains(name))
				probe.add(name);
		for (String name:probe) {
			if (name.endsWith(ownSuffix))
				continue;// our own lines are tracked inline, never re-read
			String d=dayOf(name);
			boolean inWindow=d.equals(d1)||d.equals(d2);
			Long off=s.offsets.get(name);
			String src=writerOf(name);
			try {
				long end=read(new File(s.dir,name),off==null?0L:off.longValue(),inWindow,new LineSink() {
					public void line(String t) {
						Entry e=parse(t);
						if (e==null||e.rid<=s.floor)
							return;// below the cached fence: read from the folder if needed
						e.seen=m;
						e.src=src;
						s.tail.add(place(s.tail,e),e);
						if (e.rid>s.lastRid)
							s.lastRid=e.rid;
					}
				});
				s.offsets.put(name,end);
				// Files of the current window stay open to reads even past their day end, because
				// peers may still append.
				if (!inWindow&&now>=dayStart(d)+DAY_MS+WINDOW_MS)
					s.done.add(name);
			} catch (IOException e) {
				complain(e);
			}
		}
		trim(s);
	}

	/**
	 * Keeps at most tailMax entries. The dropped ones stay readable through older(), below the
	 * raised floor.
	 */
	void trim(Sync s) {
		int n=s.tail.size()-tailMax;
		if (n<=0)
			return;
		if (others()) {// entries still inside the settle window are kept
			long limit=mono()-settleMs;
			// Trimming stops at the first unsettled entry, so such entries stay cached until
			// since() may hand them out.
			for (int x=0;x<n;x++)
				if (s.tail.get(x).seen>limit) {
					n=x;
					break;
				}
			if (n<=0)
				return;
		}
		// never fence inside a rid tie-group: the fence compares rid alone, so
		// both tied rows must sit on the same side
		while (n<s.tail.size()&&s.tail.get(n).rid==s.tail.get(n-1).rid)
			n++;
		// Entries at or below this rid are now only served from the files.
		s.floor=s.tail.get(n-1).rid;
		s.tail.subList(0,n).clear();
	}

	/**
	 * Opens this writer's file for the day in append mode. A new file gets HEADER, and a file
	 * ending mid-line gets TORN first.
	 */
	void openOut(Sync s,String day) throws IOException {
		closeOut(s);
		s.dir.mkdirs();
		File f=new File(s.dir,day+ownSuffix);
		boolean cut=false;// the last line lacks its newline: a torn write
		long size=f.length();
		if (size>0L) {// look at the last byte without creating the file
			FileChannel in=FileChannel.open(f.toPath(),StandardOpenOption.READ);
			try {
				size=in.size();
				if (size>0L) {
					ByteBuffer one=ByteBuffer.allocate(1);
					in.read(one,size-1L);
					cut=one.get(0)!=(byte)'\n';
				}
			} finally {
				in.close();
			}
		}
		// APPEND makes every write land at the current end of the file.
		s.out=FileChannel.open(f.toPath(),StandardOpenOption.CREATE,StandardOpenOption.APPEND);
		s.outDay=day;
		if (s.out.size()==0L)
			write(s.out,HEADER);
		else if (cut)
			write(s.out,TORN);
	}

	static void write(FileChannel ch,String text) throws IOException {
		ByteBuffer bb=ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
		while (bb.hasRemaining())
			ch.write(bb);
	}

	void closeOut(Sync s) {
		if (s.out==null)
			return;
		try {
			s.out.force(false);
		} catch (Exception e) {
		}
		try {
			s.out.close();
		} catch (Exception e) {
		}
		s.out=null;
		s.outDay="";
		s.dirty=false;
	}

	void complain(Throwable t) {
		long m=mono();
		if (m-lastComplaint<60000L)
			return;
		lastComplaint=m;
		log.log(0,"SYNC journal: "+root+": "+t);
		log.log(1,t);
	}

	/**
	 Appends one event and returns its stream revision id (rid, ms since 1970,
	 strictly increasing per stream). The line is flushed to storage
	 (force(false)) before returning when another server could read it.
	 */
	public long add(String syncId,String path,String type,String clientid,String md5) {
		// Retries if the Sync was dropped between lookup and lock, so the event is never recorded
		// in a discarded Sync.
		for (;;) {
			Sync s=sync(syncId);
			synchronized (s) {
				if (s.dead)
					continue;// dropped while we waited: start over with a live Sync
				use(s);
				long now=clock.getAsLong();
				long rid=Math.max(now,s.lastRid+1L);// clock steps backward => rids continue by count, never collide
				// Example: lastRid 1000 with the clock at 990 gives rid 1001.
				s.lastRid=rid;
				Entry e=new Entry(rid,token(type).intern(),token(clientid).intern(),token(md5),path==null?"":path);
				e.seen=mono();
				e.src=writer;
				try {
					// The file is chosen by the rid's day, not the clock, so rids in a file always
					// match its day name.
					String d=day(rid);
					if (s.out==null||!d.equals(s.outDay))
						openOut(s,d);
					write(s.out,line(e,now));
					if (others())
						s.out.force(false);// flush before the rid leaves this process
					else
						s.dirty=true;// solo: a background force lands it within a tick
				} catch (Throwable t) {
					// the entry is still kept in memory; only the file copy failed
					complain(t);
					// The next add() reopens the file.
					closeOut(s);
				}
				// rid exceeds every cached rid, so appending keeps the tail ordered.
				s.tail.add(e);
				trim(s);
				return rid;
			}
		}
	}

	/**
	 Entries with rid > lastRid, ordered by rid and excluding clientid. Entries
	 still inside the settle window are withheld together with everything after
	 them.
	 */
	public List<Entry> since(String syncId,long lastRid,String clientid) {
		if (clientid==null)
			clientid="";
		ArrayList<Entry> mem;
		long floor;
		File dir;
		for (;;) {
			Sync s=sync(syncId);
			synchronized (s) {
				if (s.dead)
					continue;// dropped while we waited: start over with a live Sync
				use(s);
				mem=new ArrayList<Entry>();
				floor=s.floor;
				dir=s.dir;
				// Rows at or below floor are not in the tail. older() supplies them.
				int start=above(s.tail,Math.max(lastRid,floor));
				int end=s.tail.size();
				if (others()) {
					long limit=mono()-settleMs;
					int x=start;
					while (x<end) {
						// A peer's line arrives only after a re-read and may carry a lower rid
						// than cached rows. place() inserts it among them, so recent rows are held
						// back until it has had time to arrive.
						if (s.tail.get(x).seen<=limit) {
							x++;
							continue;
						}
						// never hand out part of a rid tie-group: its members are sorted
						// by writer, so a half-visible group would move earlier rows
						// behind it - below a caller's cursor
						for (end=x;end>start&&s.tail.get(end-1).rid==s.tail.get(x).rid;end--) {
						}
						break;
					}
				}
				for (int x=start;x<end;x++)
					if (!s.tail.get(x).clientid.equals(clientid))
						mem.add(s.tail.get(x));
				break;
			}
		}
		// Files are read outside the lock. Only cursors below the floor pay for this.
		if (lastRid>=floor)
			return mem;
		ArrayList<Entry> out=older(dir,lastRid,floor,clientid);
		out.addAll(mem);
		return out;
	}

	// Entries with lastRid < rid <= floor, read from the day files, excluding clientid
	ArrayList<Entry> older(File dir,final long lastRid,final long floor,final String clientid) {
		final ArrayList<Entry> out=new ArrayList<Entry>();
		// Guards lastRid+1 against overflow.
		String from=day(lastRid==Long.MAX_VALUE?lastRid:lastRid+1L),to=day(floor);
		String[] names=list(dir);
		for (int x=0;x<names.length;x++) {
			String d=dayOf(names[x]);
			if (d.compareTo(from)<0||d.compareTo(to)>0)
				continue;
			final String src=writerOf(names[x]);
			try {
				read(new File(dir,names[x]),0L,false,new LineSink() {
					public void line(String t) {
						Entry e=parse(t);
						if (e==null||e.rid<=lastRid||e.rid>floor||e.clientid.equals(clientid))
							return;
						e.src=src;
						out.add(e);
					}
				});
			} catch (IOException e) {
				complain(e);
			}
		}
		out.sort(BY_RID);
		return out;
	}

	/**
	 Joins a sync path and an item path: trailing "/" are trimmed from the sync
	 path, a leading "/" is added where missing, and a separator is inserted
	 between the two only where the item lacks one. An empty item is returned
	 as given.
	 */
	static public String itemPath(String syncPath,String item) {
		if (item==null||item.trim().isEmpty())
			return item;
		String s=syncPath==null?"":syncPath.trim();
		while (s.endsWith("/"))
			s=s.substring(0,s.length()-1);
		if (!s.isEmpty()&&!s.startsWith("/"))
			s="/"+s;
		return s+(item.startsWith("/")?item:"/"+item);
	}

	/**
	 Last (up to) max md5s recorded for this path, oldest first.
	 */
	public List<String> priorMd5s(String syncId,String itemPath,int max) {
		File dir=new File(root,folderName(syncId==null?"":syncId));
		final String path=itemPath==null?"":itemPath;
		// cheap suffix test before parsing a line
		final String end="\t"+escape(path);
		final ArrayList<Entry> got=new ArrayList<Entry>();
		String[] names=list(dir);
		for (int x=0;x<names.length;x++)
			try {
				read(new File(dir,names[x]),0L,false,new LineSink() {
					public void line(String t) {
						// Every day file of the folder is read. No cache is used.
						if (!t.endsWith(end))
							return;
						Entry e=parse(t);
						if (e!=null&&e.path.equals(path))
							got.add(e);
					}
				});
			} catch (IOException e) {
				complain(e);
			}
		got.sort(BY_RID);
		ArrayList<String> out=new ArrayList<String>();
		// A max of zero or less gives an empty list.
		for (int x=Math.max(0,got.size()-max);x<got.size();x++)
			out.add(got.get(x).md5);
		return out;
	}

	/**
	 Deletes day files of days before cutoff, always keeping at least the last
	 day, and removes folders left empty. Returns the number of files deleted.
	 */
	public int purge(long cutoff) {
		// Always spares yesterday and today, whatever the cutoff.
		String keep=day(Math.min(cutoff,clock.getAsLong()-DAY_MS));
		int deleted=0;
		File[] dirs=root.listFiles();
		for (int x=0;dirs!=null&&x<dirs.length;x++)
			if (dirs[x].isDirectory()&&!dirs[x].getName().equals(WRITERS)) {
				String[] names=dirs[x].list();
				int left=0;
				for (int y=0;names!=null&&y<names.length;y++) {
					String d=dayOf(names[y]);
					if (!d.isEmpty()&&d.compareTo(keep)<0&&new File(dirs[x],names[y]).delete())
						deleted++;
					else
						left++;
				}
				// A folder is removed only when every name in it was a deleted day file. Other
				// files count as left.
				if (names!=null&&left==0)
					dirs[x].delete();
			}
		return deleted;
	}

	// Housekeeping: flush, idle-close handles, drop idle streams (tracking is rebuilt on
	// next use), refresh active streams and the writers registry
	void tick() {
		long m=mono();
		for (Sync s:syncs.values()) {
			synchronized (s) {
				if (s.dead)
					continue;
				// In solo mode add() leaves the force to this step, within about a second.
				if (s.dirty&&s.out!=null) {
					s.dirty=false;
					try {
						s.out.force(false);
					} catch (Exception e) {
						complain(e);
					}
				}
				long idle=m-s.lastUsed;
				if (s.out!=null&&idle>idleCloseMs)
					closeOut(s);
				// A dropped Sync is rebuilt by load() on its next use.
				if (idle>idleDropMs)
					drop(s);
				else if (s.loaded&&idle<60000L&&others())
					refresh(s);
			}
		}
		refreshWriters(false);
	}

	/**
	 * dead makes threads already waiting on this Sync retry with a fresh one.
	 */
	void drop(Sync s) {
		closeOut(s);
		s.dead=true;
		// Removes only this instance, never a newer Sync with the same id.
		syncs.remove(s.id,s);
	}

	/**
	 * Each stream's file is forced and closed under its lock, so no add() is mid-write.
	 */
	public void close() {
		closed=true;
		if (flusher!=null)
			flusher.interrupt();
		for (Sync s:syncs.values())
			synchronized (s) {
				if (!s.dead)
					drop(s);
			}
	}
}
