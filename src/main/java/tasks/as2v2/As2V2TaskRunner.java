package tasks.as2v2;

import QualaLor.Start;

import com.branevik.as2core.as2.Mdn;
import com.branevik.as2core.client.OutboundRecords;
import com.branevik.as2core.compat.LegacyTaskSettings;
import com.branevik.as2core.crypto.CryptoPolicy;
import com.branevik.as2core.http.BodySource;
import com.branevik.as2core.http.Http11Client;
import com.branevik.as2core.http.HttpResponse;
import com.branevik.as2core.outbound.MdnMode;
import com.branevik.as2core.outbound.OutboundMessage;
import com.branevik.client.As2Msg;
import com.branevik.client.Common;
import com.branevik.client.TrustManagerCustom;
import com.branevik.client.VRL;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import tasks.As2Task;
import tasks.Task;

/**
 * The As2 task on the v2 engine (as2_engine=v2): each file is built as the task's v1 settings say
 * (LegacyTaskSettings), kept as an outbound record of the server's AS2 v2 service, posted, and its
 * receipt checked: in the reply, or posted back to the server and awaited for mdnWaitSeconds.
 */
public class As2V2TaskRunner {

	static final String[] KEYS = { "as2SignType", "as2EncryptType", "as2Compress", "as2AsyncMdn", "as2FromPartner", "as2ToPartner", "as2RecipientUrl" };

	public static void run(Task task) throws Exception {
		As2Task t = (As2Task) task;
		Properties gate = rpc(t, "op", "gate");
		if (!"true".equals(gate.getProperty("ok")))
			throw new Exception("AS2 v2: " + gate.getProperty("reason", gate.getProperty("error", "not available")));
		for (int x = 0; x < t.items.size(); x++) {
			Start.checkStatus(t.tracker, t);
			Properties item = (Properties) t.items.elementAt(x);
			t.lastItem = item;
			if (!Common.do_search(Common.url_decode(t.replace_vars_line(t.prefs.getProperty("sourceFilter", "*"), item, t.info)), Common.url_decode(item.getProperty("url", "")), false, 0)) {
				t.newItems.addElement(item);
				continue;
			}
			send(t, item);
		}
	}

	static void send(As2Task t, Properties item) throws Exception {
		Properties s = new Properties();
		for (int x = 0; x < KEYS.length; x++)
			if (t.prefs.containsKey(KEYS[x]))
				s.put(KEYS[x], t.replace_vars_line(t.prefs.getProperty(KEYS[x]), item, t.info));
		LegacyTaskSettings.Config c = LegacyTaskSettings.parse(s);
		if (!c.refusals().isEmpty())
			throw new Exception("AS2 v2 refuses this task's settings: " + c.refusals());
		PrivateKey sign_key = null;
		X509Certificate sign_cert = null;
		if (c.digest() != null) {
			String alias = v(t, "as2SignKeyAlias", "myKey", item);
			KeyStore ks = As2Msg.keyStore(v(t, "as2SignKeystoreFormat", "JKS", item), t.replace_vars_path(t.prefs.getProperty("as2SignKeystorePath", "keystore"), item, t.info), v(t, "as2SignKeystorePassword", "changeit", item));
			sign_key = (PrivateKey) ks.getKey(alias, v(t, "as2SignKeyPassword", "changeit", item).toCharArray());
			sign_cert = (X509Certificate) ks.getCertificate(alias);
			if (sign_key == null)
				throw new Exception("AS2 v2: the signing keystore has no key " + alias);
		}
		String partner_alias = v(t, "as2EncryptKeyAlias", "myKey", item);
		X509Certificate partner = (X509Certificate) As2Msg.keyStore(v(t, "as2EncryptKeystoreFormat", "JKS", item), t.replace_vars_path(t.prefs.getProperty("as2EncryptKeystorePath", "keystore"), item, t.info), v(t, "as2EncryptKeystorePassword", "changeit", item)).getCertificate(partner_alias);
		if (partner == null)
			throw new Exception("AS2 v2: the partner keystore has no certificate " + partner_alias);
		VRL vrl = new VRL(item.getProperty("url", ""));
		if (!vrl.getProtocol().equalsIgnoreCase("file"))
			throw new Exception("AS2 v2 sends files of this server's disk; " + vrl.safe() + " is not one");
		boolean async = c.mdnMode() == MdnMode.ASYNC;
		Path dir = Files.createTempDirectory("as2v2-");
		try {
			OutboundMessage m = OutboundMessage.build(new OutboundMessage.Request(c.as2From(), c.as2To(), v(t, "as2Subject", "AS2 Message", item), new File(vrl.getPath()).toPath(),
					"application/octet-stream", vrl.getName(), sign_key, sign_cert, c.digest(), c.cipher() == null ? null : partner, c.cipher(), c.compress(), c.mdnMode(), c.digest() != null,
					async ? v(t, "as2ResponseUrl", "", item) : null, null, "1.2"), dir);
			String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(partner.getEncoded()) + "\n-----END CERTIFICATE-----\n";
			Properties rec = rpc(t, "op", "out_record", "message_id", m.messageId(), "as2_from", c.as2From(), "as2_to", c.as2To(), "mic", Base64.getEncoder().encodeToString(m.mic()),
					"mic_alg", m.micAlg().name(), "receipt_certs", pem, "mdn_mode", c.mdnMode().name(), "task", t.prefs.getProperty("name", ""));
			if (!"true".equals(rec.getProperty("ok")))
				throw new Exception("AS2 v2: " + rec.getProperty("error", "the message was not recorded"));
			String uuid = rec.getProperty("uuid");
			HttpResponse r;
			try {
				r = post(t, c.url(), m);
			} catch (Exception e) {
				rpc(t, "op", "out_record", "uuid", uuid, "state", OutboundRecords.FAILED, "error", "" + e.getMessage());
				throw e;
			}
			if (r.status() < 200 || r.status() > 299) {
				rpc(t, "op", "out_record", "uuid", uuid, "state", OutboundRecords.FAILED, "error", "HTTP " + r.status());
				throw new Exception("AS2 v2 POST to " + new VRL(c.url()).safe() + " answered " + r.status() + " " + r.reason());
			}
			String state;
			String disposition = "";
			if (!async) {
				Mdn.Read rd = Mdn.read(r.headers(), r.body(), List.of(partner), false, CryptoPolicy.COMPAT);
				boolean mic_ok = rd.mic() != null && MessageDigest.isEqual(m.mic(), rd.mic());
				disposition = rd.disposition();
				state = rd.processed() && mic_ok ? OutboundRecords.DONE : OutboundRecords.FAILED;
				rpc(t, "op", "out_record", "uuid", uuid, "state", state, "mdn_disposition", disposition, "mic_ok", "" + mic_ok, "mdn_signed", "" + (rd.signer() != null));
			} else {
				rpc(t, "op", "out_record", "uuid", uuid, "state", OutboundRecords.ASYNC_PENDING);
				t.msg("AS2 v2: " + m.messageId() + " sent, waiting for its receipt");
				long wait = 1000L * Long.parseLong(v(t, "mdnWaitSeconds", "600", item));
				long start = System.currentTimeMillis();
				Properties st = rpc(t, "op", "out_status", "uuid", uuid);
				while (OutboundRecords.isOpen(st.getProperty("state")) && System.currentTimeMillis() - start < wait) {
					Start.checkStatus(t.tracker, t);
					Thread.sleep(500);
					st = rpc(t, "op", "out_status", "uuid", uuid);
				}
				state = st.getProperty("state", "");
				disposition = st.getProperty("mdn_disposition", "");
				if (OutboundRecords.isOpen(state)) {
					rpc(t, "op", "out_record", "uuid", uuid, "state", OutboundRecords.FAILED, "error", "no receipt in " + (wait / 1000) + " seconds");
					disposition = "no receipt in " + (wait / 1000) + " seconds";
					state = OutboundRecords.FAILED;
				}
			}
			item.put("as2_message_id", m.messageId());
			item.put("mic", Base64.getEncoder().encodeToString(m.mic()) + ", " + m.micAlg().micalg());
			item.put("mdn_result", state.equals(OutboundRecords.DONE) ? "" : state + " " + disposition);
			t.addStat(item, state.equals(OutboundRecords.DONE));
			if (!state.equals(OutboundRecords.DONE))
				throw new Exception("AS2 v2: " + m.messageId() + " " + state + " " + disposition);
			t.newItems.addElement(item);
			t.msg("AS2 v2: " + vrl.safe() + " sent as " + m.messageId() + ", receipt " + disposition);
		} finally {
			try (java.util.stream.Stream<Path> w = Files.walk(dir)) {
				w.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	static HttpResponse post(As2Task t, String url, OutboundMessage m) throws Exception {
		VRL vrl = new VRL(url);
		Socket sock = Common.getSocket("HTTP", vrl, t.prefs.getProperty("use_dmz", "false"), "");
		try {
			if (vrl.getProtocol().equalsIgnoreCase("https")) {
				SSLSocketFactory f = (SSLSocketFactory) SSLSocketFactory.getDefault();
				if (t.prefs.getProperty("acceptAnyCert", "false").equals("true"))
					f = TrustManagerCustom.context("as2", vrl.getHost(), null, true).getSocketFactory();
				sock = f.createSocket(sock, vrl.getHost(), vrl.getPort(), true);
				if (!t.prefs.getProperty("acceptAnyCert", "false").equals("true")) {
					SSLParameters sp = ((SSLSocket) sock).getSSLParameters();
					sp.setEndpointIdentificationAlgorithm("HTTPS");
					((SSLSocket) sock).setSSLParameters(sp);
				}
			}
			if (vrl.getUsername() != null && !vrl.getUsername().equals(""))
				m.headers().set("Authorization", "Basic " + Base64.getEncoder().encodeToString((vrl.getUsername() + ":" + vrl.getPassword()).getBytes(StandardCharsets.UTF_8)));
			URI u = new URI(url);
			String target = (u.getRawPath() == null || u.getRawPath().equals("") ? "/" : u.getRawPath()) + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
			return new Http11Client(Http11Client.Options.defaults()).send(sock, "POST", vrl.getHost() + ":" + vrl.getPort(), target, m.headers(), BodySource.of(m.file()));
		} finally {
			sock.close();
		}
	}

	static String v(As2Task t, String key, String def, Properties item) {
		return t.replace_vars_line(t.prefs.getProperty(key, def), item, t.info);
	}

	/** The server's AS2 v2 service through the task bridge. */
	static Properties rpc(As2Task t, String... kv) throws Exception {
		Properties req = new Properties();
		for (int x = 0; x + 1 < kv.length; x += 2)
			req.put(kv[x], kv[x + 1] == null ? "" : kv[x + 1]);
		Object r = t.task_bridge.getClass().getMethod("as2v2", Properties.class).invoke(t.task_bridge, req);
		if (!(r instanceof Properties))
			throw new Exception("AS2 v2: the server gave no answer");
		return (Properties) r;
	}
}
