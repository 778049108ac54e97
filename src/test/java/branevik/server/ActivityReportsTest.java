package branevik.server;

import static org.junit.jupiter.api.Assertions.*;

import branevik.activity.Activity;
import branevik.handlers.Common;
import branevik.reports.ReportOutput;
import branevik.reports.ReportRunner;
import branevik.reports.ReportSchedules;
import branevik.reports.ReportScope;
import branevik.reports.ReportStore;
import branevik.server.metrics.PrometheusExporter;

import com.branevik.content.ContentText;
import com.branevik.utils.activity.query.Query;
import com.branevik.utils.activity.query.QueryResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Transfers on an HTTP port of the running server land in its activity store; a built-in report over them is written out. */
public class ActivityReportsTest {
	@TempDir
	static File dir;
	static int http;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
		settings.put("activity_enabled", "true");
		settings.put("activity_path", dir.getPath() + "/activity/");
		settings.put("prometheus_enabled", "true");
		settings.put("prometheus_allowed_ips", "127.0.0.1");
		Vector list = new Vector();
		list.addElement(ServerSessionHTTPTest.port("HTTP", http = ServerSessionHTTPTest.freePort()));
		settings.put("server_list", list);
		new ServerStatus(false, settings);
		ServerSessionS3Test.admin(dir);
		for (int x = 0; x < 100 && !((Properties) list.elementAt(0)).getProperty("running", "").equals("true"); x++)
			Thread.sleep(50);
	}

	@AfterAll
	static void stop() {
		ServerStatus.thisObj.stop_this_server(0);
		Activity.shutdown();
	}

	@Test
	public void transfersLandInTheStoreAndTheTransfersReportIsWritten() throws Exception {
		assertNotNull(Activity.store(), Activity.lastError());
		String auth = "Authorization: Basic " + java.util.Base64.getEncoder().encodeToString("admin:secret1".getBytes()) + "\r\n";
		int before = 0;
		try (java.net.Socket s = new java.net.Socket("127.0.0.1", http)) {
			s.setSoTimeout(10000);
			s.getOutputStream().write(("PUT /home/report.txt HTTP/1.1\r\nHost: x\r\n" + auth + "Content-Length: 5\r\n\r\nhello"
					+ "GET /home/report.txt HTTP/1.1\r\nHost: x\r\n" + auth + "Connection: close\r\n\r\n").getBytes("UTF8"));
			before = s.getInputStream().readAllBytes().length;
		}
		assertTrue(before > 0);
		Query q = Query.parse("{\"dataset\":\"file\",\"group\":[{\"col\":\"action\"}],\"measures\":[{\"fn\":\"count\"},{\"fn\":\"sum\",\"col\":\"bytes\"}],"
				+ "\"filters\":[{\"col\":\"user\",\"op\":\"eq\",\"value\":\"admin\"},{\"col\":\"name\",\"op\":\"eq\",\"value\":\"report.txt\"},"
				+ "{\"col\":\"url\",\"op\":\"eq\",\"value\":\"" + new File(dir, "admin").toURI() + "report.txt\"}]}");
		QueryResult r = null;
		for (int x = 0; x < 100; x++) {
			r = Activity.store().run(q);
			if (r.rows.size() == 2)
				break;
			Thread.sleep(100);
		}
		HashMap<String, Object[]> by = new HashMap<String, Object[]>();
		for (Object[] row : r.rows)
			by.put((String) row[0], row);
		assertEquals(1L, by.get("upload")[1], r.toJson().toJSONString());
		assertEquals(5L, by.get("upload")[2]);
		assertEquals(1L, by.get("download")[1]);

		ReportRunner.Run run = ReportRunner.start(ReportStore.report("transfers"), new HashMap<String, String>(), "UTC", ReportScope.system(), false, null);
		ReportRunner.await(run, 30000);
		assertEquals("done", run.state());
		ByteArrayOutputStream csv = new ByteArrayOutputStream(), pdf = new ByteArrayOutputStream();
		assertEquals("csv", ReportOutput.csvOrZip(run, "recent", csv, 1000));
		assertTrue(csv.toString("UTF8").startsWith("ts,user,action,outcome,dir,name,bytes,ip,protocol\r\n"), csv.toString("UTF8"));
		assertTrue(csv.toString("UTF8").contains(",admin,upload,ok,/home/,report.txt,5,"), csv.toString("UTF8"));
		ReportOutput.pdf(run, pdf);
		String p = pdf.toString("ISO-8859-1");
		assertTrue(p.startsWith("%PDF-1.4") && p.endsWith("%%EOF\n") && p.contains("(Recent transfers) Tj") && p.contains("report.txt"), p);

		// the overview dashboard's charts: its kpi tiles, the sign-ins' donut and the transfers' stacked bars
		run = ReportRunner.startDashboard(ReportStore.dashboard("overview"), new HashMap<String, String>(), "UTC", ReportScope.system());
		ReportRunner.await(run, 30000);
		ByteArrayOutputStream html = new ByteArrayOutputStream();
		ReportOutput.html(run, html);
		assertEquals(5, html.toString("UTF8").split("<svg ").length, html.toString("UTF8"));
		pdf.reset();
		ReportOutput.pdf(run, pdf);
		String text = ContentText.read(pdf.toByteArray(), "overview.pdf", ContentText.Limits.DEFAULT).text();
		assertTrue(text.matches("(?s).*ok +100%.*") && text.contains("upload") && text.contains("download"), text);
	}

	/** A text panel's text is in the PDF, as it is on the page. */
	@Test
	public void aTextPanelsTextIsInThePdf() throws Exception {
		com.branevik.utils.json.JSONObject def = new com.branevik.utils.json.JSONObject(), panel = new com.branevik.utils.json.JSONObject();
		panel.put("id", "note");
		panel.put("viz", "text");
		panel.put("title", "Read first");
		panel.put("text", "Counts are per day");
		com.branevik.utils.json.JSONArray panels = new com.branevik.utils.json.JSONArray();
		panels.add(panel);
		def.put("id", "notes");
		def.put("name", "Notes");
		def.put("panels", panels);
		ReportRunner.Run run = ReportRunner.start(def, new HashMap<String, String>(), "UTC", ReportScope.system(), false, null);
		ReportRunner.await(run, 30000);
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		ReportOutput.pdf(run, pdf);
		String p = pdf.toString("ISO-8859-1");
		assertTrue(p.contains("(Read first) Tj") && p.contains("(Counts are per day) Tj"), p);
	}

	/** A connection the listener's rules refuse and one it takes are fed to the port samples: the minute's port rows count them. */
	@Test
	public void theListenersRefusalsAndConnectionsAreCounted() throws Exception {
		Properties item = (Properties) ServerStatus.VG("server_list").elementAt(0);
		item.put("ip_restrictions", new Vector(java.util.List.of(QuickConnect.add_ip_record("127.0.0.7", "127.0.0.7", "D"), QuickConnect.add_ip_record("0.0.0.0", "255.255.255.255", "A"))));
		java.util.ArrayList<com.branevik.utils.activity.ActivityEvent> rows = new java.util.ArrayList<com.branevik.utils.activity.ActivityEvent>();
		try {
			try (java.net.Socket s = new java.net.Socket(java.net.InetAddress.getByName("127.0.0.1"), http, java.net.InetAddress.getByName("127.0.0.7"), 0)) {
				assertEquals(-1, s.getInputStream().read());
			}
			assertTrue(ServerSessionHTTPTest.first(http, "GET /x HTTP/1.1\r\nHost: x\r\n\r\n").startsWith("HTTP/1.1 401"));
			java.lang.reflect.Method minute = branevik.activity.PortSamples.class.getDeclaredMethod("minute", long.class, long.class, java.util.List.class);
			minute.setAccessible(true);
			minute.invoke(null, System.currentTimeMillis(), 0L, rows);
		} finally {
			item.remove("ip_restrictions");
			QuickConnect.ip_cache.clear();
		}
		String listener = branevik.activity.PortSamples.listener(item), found = "";
		for (com.branevik.utils.activity.ActivityEvent e : rows)
			if (e.getString(com.branevik.utils.activity.Schema.LISTENER).equals(listener))
				found += e.getString(com.branevik.utils.activity.Schema.ACTION) + ":" + e.getString(com.branevik.utils.activity.Schema.REASON) + ":" + e.getLong(com.branevik.utils.activity.Schema.CONNECTIONS) + ":" + e.getLong(com.branevik.utils.activity.Schema.REFUSED) + " ";
		assertTrue(found.matches(".*refused:banned:\\d+:1 .*") && found.matches(".*port:[^:]*:[1-9]\\d*:1 .*"), found);
	}

	/** A signed-in web session is counted on its port's row, under the listener's configured address. */
	@Test
	public void aPortsRowCountsItsWebSessions() throws Exception {
		Properties item = (Properties) ServerStatus.VG("server_list").elementAt(0);
		java.util.ArrayList<com.branevik.utils.activity.ActivityEvent> rows = new java.util.ArrayList<com.branevik.utils.activity.ActivityEvent>();
		try (java.net.Socket s = new java.net.Socket("127.0.0.1", http)) {
			s.setSoTimeout(10000);
			s.getOutputStream().write(("GET /home/ HTTP/1.1\r\nHost: x\r\nAuthorization: Basic " + java.util.Base64.getEncoder().encodeToString("admin:secret1".getBytes()) + "\r\n\r\n").getBytes("UTF8"));
			assertTrue(s.getInputStream().read() > 0);
			java.lang.reflect.Method minute = branevik.activity.PortSamples.class.getDeclaredMethod("minute", long.class, long.class, java.util.List.class);
			minute.setAccessible(true);
			minute.invoke(null, System.currentTimeMillis(), 1L, rows);
		}
		String found = "";
		for (com.branevik.utils.activity.ActivityEvent e : rows)
			found += e.getString(com.branevik.utils.activity.Schema.LISTENER) + ":" + e.getString(com.branevik.utils.activity.Schema.ACTION) + ":" + e.getLong(com.branevik.utils.activity.Schema.SESSIONS) + " ";
		assertTrue(found.matches(".*" + java.util.regex.Pattern.quote(branevik.activity.PortSamples.listener(item)) + ":port:[1-9].*"), found);
	}

	/** A job's report: what the runners' report.run runs behind the reports licence (ReportSchedules.runForJob) is written into its file. */
	@Test
	public void aJobsReportIsWrittenIntoItsFile() throws Exception {
		Properties task = new Properties();
		task.put("report", "transfers");
		task.put("reportFolder", dir.getPath() + "/reports/");
		task.put("reportFilename", "transfers.html");
		String html = (String) ReportSchedules.runForJob(task);
		assertTrue(html.contains("Recent transfers"), html);
		assertEquals(html, new String(java.nio.file.Files.readAllBytes(new File(dir, "reports/transfers.html").toPath()), "UTF8"));
	}

	/** GET /metrics answers behind the MONITORING licence feature, refused on an unlicensed server; behind that gate the exposition counts the sign-ins. */
	@Test
	public void metricsAreRefusedUnlicensedAndCountSignIns() throws Exception {
		String r = ServerSessionHTTPTest.first(http, "GET /metrics HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n");
		assertTrue(r.startsWith("HTTP/1.1 403"), r);
		String auth = "Authorization: Basic " + java.util.Base64.getEncoder().encodeToString("admin:secret1".getBytes()) + "\r\n";
		ServerSessionHTTPTest.first(http, "GET /home/ HTTP/1.1\r\nHost: x\r\n" + auth + "Connection: close\r\n\r\n");
		String text = PrometheusExporter.render();
		assertTrue(text.contains("crushmft_build_info{") && text.matches("(?s).*crushmft_logins_total\\{[^}]*outcome=\"success\"[^}]*\\} [1-9].*"), text);
	}

	/** One request on its own connection, its whole answer. */
	static String send(String request) throws Exception {
		try (java.net.Socket s = new java.net.Socket("127.0.0.1", http)) {
			s.setSoTimeout(10000);
			s.getOutputStream().write(request.getBytes("UTF8"));
			return new String(s.getInputStream().readAllBytes(), "UTF8");
		}
	}

	/** In the web interface a user's own transfers need no licence; the other report commands are refused without REPORTS_BASIC. */
	@Test
	public void theWebInterfaceShowsMyTransfersAndRefusesUnlicensedReports() throws Exception {
		String auth = "Authorization: Basic " + java.util.Base64.getEncoder().encodeToString("admin:secret1".getBytes()) + "\r\n";
		send("PUT /home/self.txt HTTP/1.1\r\nHost: x\r\n" + auth + "Content-Length: 3\r\nConnection: close\r\n\r\nabc");
		String r = send(ServerSessionHTTPTest.post("POST /WebInterface/function/ HTTP/1.1\r\nHost: x\r\nConnection: close\r\n", "command=login&username=admin&password=secret1"));
		String head = "POST /WebInterface/function/ HTTP/1.1\r\nHost: x\r\nConnection: close\r\nCookie: CrushAuth=" + r.replaceAll("(?s).*Set-Cookie: CrushAuth=([^;]*);.*", "$1") + "\r\n";
		String c2f = r.replaceAll("(?s).*<c2f>(.*)</c2f>.*", "$1");
		String mine = "";
		for (int x = 0; x < 50 && mine.indexOf("self.txt") < 0; x++, Thread.sleep(100))
			mine = send(ServerSessionHTTPTest.post(head, "command=selfActivity&what=transfers&c2f=" + c2f));
		assertTrue(mine.indexOf("\"self.txt\"") > 0 && mine.indexOf("\"upload\"") > 0, mine);
		String catalog = send(ServerSessionHTTPTest.post(head, "command=reportsCatalog&c2f=" + c2f));
		assertTrue(catalog.indexOf("\"code\":\"license_feature\"") > 0, catalog);
	}
}
