package branevik.iplists;

import static org.junit.jupiter.api.Assertions.*;

import branevik.server.ServerStatus;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class IpListsTest {

	/** A published list is fetched by the scheduler's tick and its ranges match addresses as list:<name>. */
	@Test
	public void aPublishedListIsFetchedAndMatched(@TempDir File dir) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/list.txt", x -> {
			byte[] b = "# blocked\n10.1.2.0/24\n203.0.113.7\n".getBytes("UTF8");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		http.start();
		try {
			System.setProperty("crushmft.iplists.dir", dir.getPath());
			Properties p = new Properties();
			p.put("name", "blocked");
			p.put("url", "http://127.0.0.1:" + http.getAddress().getPort() + "/list.txt");
			Vector lists = new Vector();
			lists.addElement(p);
			ServerStatus.server_settings.put("ip_lists", lists);
			for (int x = 0; x < 100 && !IpLists.contains("list:blocked", "203.0.113.7"); x++) {
				IpLists.last_tick = 0;
				IpLists.tick();
				Thread.sleep(100);
			}
			assertTrue(IpLists.contains("list:blocked", "10.1.2.77"));
			assertFalse(IpLists.contains("list:blocked", "10.1.3.1"));
		} finally {
			http.stop(0);
		}
	}

	/** A list whose unscoped saver no longer exists is not fetched: an administrator must save it again. */
	@Test
	public void aListOfADeletedSaverIsNotFetched(@TempDir File dir) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/list.txt", x -> {
			byte[] b = "203.0.113.9\n".getBytes("UTF8");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		http.start();
		try {
			System.setProperty("crushmft.iplists.dir", dir.getPath());
			Properties p = new Properties();
			p.put("name", "gone");
			p.put("url", "http://127.0.0.1:" + http.getAddress().getPort() + "/list.txt");
			p.put("saved_by", "MainUsers/nobody-here");
			p.put("saved_scope", "-");
			Vector lists = new Vector();
			lists.addElement(p);
			ServerStatus.server_settings.put("ip_lists", lists);
			IpLists.State s = IpLists.refreshNow("gone");
			assertFalse(IpLists.contains("list:gone", "203.0.113.9"));
			assertTrue(s.error.contains("no longer exists"), s.error);
		} finally {
			http.stop(0);
		}
	}
}
