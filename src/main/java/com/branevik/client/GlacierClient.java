package com.branevik.client;

import com.branevik.job.utils.AWSSignature;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * An Amazon Glacier vault: glacier://access_key:secret_key@glacier.region.amazonaws.com/vault/
 * (https on port 443, the default, else http). Inventory jobs run on the vault through Glacier's REST API,
 * signed with SigV4. The archives are known here by their inventory: each one's record (path,
 * archiveId, size) is a small file under the local glacier root (crushmft.glacier_root), and
 * stat, list, makedirs and mdtm work on those records.
 */
public class GlacierClient extends GenericClient {
	String access_key = "";
	String secret_key = "";
	String region = "us-east-1";

	public GlacierClient(String url, String header, Vector log) {
		super(header, log);
		this.url = url;
		config.put("protocol", "GLACIER");
	}

	public String login2(String username, String password, String clientid) throws Exception {
		access_key = username;
		secret_key = password;
		String r = AWSSignature.regionFromHost(new VRL(url).getHost());
		region = config.getProperty("glacier_region", r.equals("") ? region : r);
		return "Success";
	}

	/** The vault: the first folder of the url's path. */
	public String getVaultName() {
		String p = new VRL(url).getPath();
		if (p.startsWith("/"))
			p = p.substring(1);
		return p.indexOf("/") >= 0 ? p.substring(0, p.indexOf("/")) : p;
	}

	URLConnection request(String method, String path, byte[] body) throws Exception {
		VRL vrl = new VRL(url);
		int port = vrl.getPort() <= 0 ? 443 : vrl.getPort();
		URLConnection urlc = URLConnection.openConnection(new VRL((port == 443 ? "https" : "http") + "://" + vrl.getHost() + ":" + port + "/-/vaults/" + Common.url_encode(getVaultName()) + path), URLConnection.requestConfig(config));
		urlc.setRequestMethod(method);
		urlc.setRequestProperty("x-amz-glacier-version", "2012-06-01");
		urlc.setRequestProperty("Content-Type", null);
		if (body != null) {
			urlc.setDoOutput(true);
			urlc.setLength(body.length);
		}
		AWSSignature.sign(urlc, access_key, secret_key, "", region, "glacier", body == null ? new byte[0] : body, false);
		if (body != null) {
			OutputStream out = urlc.getOutputStream();
			out.write(body);
			out.close();
		}
		return urlc;
	}

	String answer(URLConnection urlc, String what) throws Exception {
		int code = urlc.getResponseCode();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream in = urlc.getInputStream();
		if (in != null)
			Common.copyStreams(in, baos, true, false);
		urlc.disconnect();
		String s = baos.toString("UTF8");
		if (code < 200 || code > 299)
			throw new Exception("Glacier: " + what + " of vault " + getVaultName() + " answered " + code + ": " + s);
		return s;
	}

	/** Starts an inventory retrieval job on the vault; gives its id. */
	public String createGetInventoryJob() throws Exception {
		URLConnection urlc = request("POST", "/jobs", "{\"Type\":\"inventory-retrieval\",\"Format\":\"JSON\"}".getBytes("UTF8"));
		answer(urlc, "an inventory job");
		return urlc.getHeaderField("x-amz-job-id");
	}

	/** InProgress, Succeeded or Failed. */
	public String getJobStatus(String job_id) throws Exception {
		JSONObject o = (JSONObject) JSONValue.parse(answer(request("GET", "/jobs/" + Common.url_encode(job_id), null), "job " + job_id));
		return "" + o.get("StatusCode");
	}

	/** The inventory (JSON) a finished inventory job gives. */
	public String downloadInventory(String job_id) throws Exception {
		return answer(request("GET", "/jobs/" + Common.url_encode(job_id) + "/output", null), "the output of job " + job_id);
	}

	/** Writes an archive's record (its values) at path in the vault's folder under root. */
	public static void writeFs(String root, String vault, Vector log, String path, Properties p) throws Exception {
		File f = record(root, "/" + vault + "/" + path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		try {
			p.store(out, null);
		} finally {
			out.close();
		}
	}

	static File record(String root, String path) {
		return new File_S(root + "/" + Common.dots(path.replace('\\', '/')).replaceAll("/+", "/"));
	}

	File record(String path) {
		return record(System.getProperty("crushmft.glacier_root", "./glacier/"), path);
	}

	public Properties stat(String path) throws Exception {
		File f = record(path);
		if (!f.exists())
			return null;
		Properties p = new Properties();
		if (f.isFile()) {
			FileInputStream in = new FileInputStream(f);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		}
		boolean dir = f.isDirectory();
		String clean = Common.dots(path).replaceAll("/+", "/");
		VRL vrl = new VRL(url);
		p.put("name", f.getName());
		p.put("type", dir ? "DIR" : "FILE");
		p.put("size", p.getProperty("size", "0"));
		p.put("url", vrl.getProtocol() + "://" + vrl.getHost() + (vrl.getPort() > 0 ? ":" + vrl.getPort() : "") + clean + (dir && !clean.endsWith("/") ? "/" : ""));
		p.put("path", clean);
		p.put("modified", "" + f.lastModified());
		p.put("protocol", "glacier");
		setFileDateInfo(p, new Date(f.lastModified()));
		return p;
	}

	public Vector list(String path, Vector list) throws Exception {
		File[] files = record(path).listFiles();
		for (int x = 0; files != null && x < files.length; x++) {
			Properties p = stat((path.endsWith("/") ? path : path + "/") + files[x].getName());
			if (p != null)
				list.addElement(p);
		}
		return list;
	}

	public boolean makedir(String path) throws Exception {
		return record(path).mkdir();
	}

	public boolean makedirs(String path) throws Exception {
		File f = record(path);
		return f.mkdirs() || f.isDirectory();
	}

	public boolean mdtm(String path, long modified) throws Exception {
		return record(path).setLastModified(modified);
	}

	public boolean delete(String path) throws Exception {
		return record(path).delete();
	}
}
