package branevik.server.daemon;

import com.branevik.client.Worker;

import branevik.handlers.Log;
import branevik.server.ServerStatus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A ServerBeat listener: the servers of a cluster beat each other once a second on their
 * ServerBeat ports (server_hosts, a comma list of host:port), each proving the shared
 * cluster_token. The live server of the highest priority (the lowest address of those on a tie)
 * holds the cluster's address (vip): it is the master, and says so in the system property
 * serverbeat.current_master, which the schedulers follow. Putting the address on a network
 * interface is the operating system's part, which this build leaves to it.
 */
public class ServerBeat extends GenericServer {
	/** host:port of each other server to the time it last answered. */
	Properties last_seen = new Properties();
	/** host:port of each other server to its priority. */
	Properties priorities = new Properties();
	boolean master = false;
	String master_lan_ip = "";

	public ServerBeat(Properties server_item) {
		super(server_item);
	}

	protected void listening() throws Exception {
		Worker.startWorker(new Runnable() {
			public void run() {
				while (socket_created && die_now.length() == 0) {
					beat();
					sleep(1000);
				}
				if (master)
					System.setProperty("serverbeat.current_master", "false");
			}
		}, "ServerBeat:" + listen_port);
	}

	int priority() {
		try {
			return Integer.parseInt(server_item.getProperty("priority", "1").trim());
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	static String sign(Properties item, String text) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(ServerStatus.thisObj.common_code.decode_pass(item.getProperty("cluster_token", "")).getBytes("UTF8"), "HmacSHA256"));
		return com.branevik.client.Common.bytesToHex(mac.doFinal(text.getBytes("UTF8")));
	}

	/** Asks one server: its answer line ("OK priority master"), or what went wrong. */
	static String ask(Properties item, String host_port, int priority) {
		String[] hp = host_port.trim().split(":");
		try (Socket sock = new Socket()) {
			sock.connect(new InetSocketAddress(hp[0], Integer.parseInt(hp[1])), 2000);
			sock.setSoTimeout(2000);
			OutputStream out = sock.getOutputStream();
			out.write(("BEAT " + priority + " " + sign(item, "" + priority) + "\r\n").getBytes("UTF8"));
			out.flush();
			String line = new BufferedReader(new InputStreamReader(sock.getInputStream(), "UTF8")).readLine();
			return line == null ? "ERROR: no answer" : line;
		} catch (Exception e) {
			return "ERROR: " + e;
		}
	}

	/** Beats every other server once, then decides who holds the address. */
	void beat() {
		String[] hosts = server_item.getProperty("server_hosts", "").split(",");
		String best = "";
		int best_priority = priority();
		for (int x = 0; x < hosts.length; x++) {
			if (hosts[x].trim().equals(""))
				continue;
			String answer = ask(server_item, hosts[x], priority());
			if (answer.startsWith("OK ")) {
				last_seen.put(hosts[x].trim(), "" + System.currentTimeMillis());
				priorities.put(hosts[x].trim(), answer.split(" ")[1]);
			}
			if (System.currentTimeMillis() - Long.parseLong(last_seen.getProperty(hosts[x].trim(), "0")) > 3000)
				continue;
			int p = Integer.parseInt(priorities.getProperty(hosts[x].trim()));
			// On a tie the lower address wins: the server is set against the best so far, or with none against this one.
			if (p > best_priority || p == best_priority && hosts[x].trim().compareTo(best.equals("") ? self(hosts[x]) : best) < 0) {
				best_priority = p;
				best = hosts[x].trim();
			}
		}
		boolean now_master = best.equals("");
		master_lan_ip = now_master ? "self" : best.split(":")[0];
		ServerStatus.siPUT("health_serverbeat", "ok");
		if (now_master != master) {
			master = now_master;
			System.setProperty("serverbeat.current_master", "" + master);
			Log.log("SERVER", 0, "ServerBeat: " + (master ? "this server holds " : "this server lets go of ") + server_item.getProperty("vip", "the cluster's address") + (master ? "." : ", " + best + " holds it."));
			Properties info = new Properties();
			info.put("alert_msg", "ServerBeat " + server_item.getProperty("vip", "") + " master: " + (master ? "this server" : best));
			ServerStatus.thisObj.runAlerts("serverbeat_alert", info, null, null);
		}
	}

	/** This server's host:port as the server at host_port names it: the listener's ip, or with none set the local address of the route to that server. */
	String self(String host_port) {
		String ip = listen_ip;
		if (ip.equalsIgnoreCase("lookup") || ip.equals("0.0.0.0")) {
			try (DatagramSocket d = new DatagramSocket()) {
				d.connect(new InetSocketAddress(host_port.trim().split(":")[0], 9));
				ip = d.getLocalAddress().getHostAddress();
			} catch (Exception e) {
			}
		}
		return ip + ":" + listen_port;
	}

	/** Answers a beat: OK with this server's priority and whether it is the master, when the token proves right. */
	void accepted(final Socket sock) throws Exception {
		connection_number++;
		if (!Worker.startWorker(new Runnable() {
			public void run() {
				try (Socket s = sock) {
					s.setSoTimeout(5000);
					String[] line = ("" + new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF8")).readLine()).split(" ");
					boolean ok = line.length == 3 && line[0].equals("BEAT") && line[2].equals(sign(server_item, line[1]));
					s.getOutputStream().write(((ok ? "OK " + priority() + " " + master : "DENIED") + "\r\n").getBytes("UTF8"));
				} catch (Exception e) {
					Log.log("SERVER", 2, e);
				}
			}
		}, "ServerBeat answer"))
			sock.close();
	}

	/** The address, whether this server is the master, the master's address, the priority and the state. */
	public Properties clusterInfo() {
		Properties p = new Properties();
		p.put("vip", server_item.getProperty("vip", ""));
		p.put("master", "" + master);
		p.put("master_lan_ip", master_lan_ip);
		p.put("priority", "" + priority());
		p.put("state", !socket_created ? "stopped" : master ? "master" : "member");
		return p;
	}

	/** Beats each server of the item once: server_hosts with the status of each (SUCCESS or why not). */
	public static Properties checkClusterTokens(Properties item) {
		Properties r = new Properties();
		Vector hosts = new Vector();
		String[] list = item.getProperty("server_hosts", "").split(",");
		for (int x = 0; x < list.length; x++) {
			if (list[x].trim().equals(""))
				continue;
			String answer = ask(item, list[x], 0);
			Properties h = new Properties();
			h.put("server_host", list[x].trim());
			h.put("status", answer.startsWith("OK ") ? "SUCCESS" : answer.equals("DENIED") ? "ERROR: the cluster token does not match" : answer);
			hosts.addElement(h);
		}
		r.put("server_hosts", hosts);
		if (hosts.size() == 0)
			r.put("error", "No server_hosts are set.");
		return r;
	}
}
