/*
 * Serves the S3 REST protocol over an HTTP session that has already parsed the request and checked
 * any signature. process checks the login and protocol permission, sets the user's root directory,
 * sweeps multipart state and calls route, which picks a handler from the method, the bucket, the
 * key and the query flags. Buckets and keys become virtual paths through bucketBase and vfsPath.
 * Handlers answer through respond and error, through the Streamed writer for long copies and
 * completions, or through the download handler for object bodies. The shared responded flag tells
 * process whether a status line has already gone out. Multipart records and parts live in
 * S3Uploads, and each upload id has a lock that orders part saves, completion and abort.
 */
package branevik.server;

import com.branevik.client.GenericClient;
import com.branevik.client.VRL;
import com.branevik.utils.fips.Fips;

import branevik.gui.LOC;
import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.SessionCrush;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** S3 protocol handler: maps the virtual bucket/key of a request onto the
 * user's VFS tree and answers in S3's XML shapes. Responses that stream
 * after a 200 has gone out report failures as a terminal <Error> body.
 */
public class ServerSessionS3 {
	/**
	 * The HTTP session this handler answers on. Its streams, parsed headers, listener item
	 * (server_item) and user session are read and written throughout.
	 */
	ServerSessionHTTP h = null;
	/**
	 * The current request, parsed in process. Instance methods read it, so process must run before
	 * them; the static helpers do not use it.
	 */
	S3Request r = null;
	Vector byteRanges = null;

	public ServerSessionS3(ServerSessionHTTP thisSessionHTTP) {
		h = thisSessionHTTP;
	}

	/**
	 * Looks up the user session through the HTTP session on every call instead of caching it.
	 */
	SessionCrush s() {
		return h.thisSession;
	}

	/** Listener property with a fallback when unset or left empty. */
	String listenerProp(String key, String def) {
		// A missing listener item, a missing key and a blank value all fall back to def. For
		// example, s3_bucket_mode set to spaces gives "single" in foldersMode.
		String v = h.server_item == null ? "" : h.server_item.getProperty(key, "").trim();
		return v.equals("") ? def : v;
	}

	/** Authenticate and dispatch one S3 request. */
	public void process(Vector byteRanges, String domain) throws Exception {
		this.byteRanges = byteRanges;
		// The s3_domain listener property is passed to S3Request together with the request line
		// and the header lookup when the request is parsed.
		r = new S3Request(h.s3_request_line, h.headerLookup, listenerProp("s3_domain", ""));
		try {
			// Refuses when no one is logged in, there is no user record, or the account is
			// anonymous. The S3Auth result picks the error. A signature that was present and
			// failed carries its own status and code. A signature that was present and checked out
			// still left no usable login, so the access key is reported invalid. A request with no
			// credentials gets AccessDenied.
			if (!s().uiBG("user_logged_in") || s().user == null || s().uiSG("user_name").equalsIgnoreCase("anonymous")) {
				S3Auth.Result a = h.s3_auth;
				if (a != null && a.present && !a.ok) {
					error(a.error_status, a.error_code, a.error_message);
					return;
				}
				if (a != null && a.present) {
					error(403, "InvalidAccessKeyId", "The user name or password in the access key (user~password) is not valid.");
					return;
				}
				error(403, "AccessDenied", "Access Denied");
				return;
			}
			// With s3_require_protocol_permission on, an account whose allowed_protocols does not
			// admit S3 (check_protocol below 0) is refused before any path is touched.
			if (ServerStatus.BG("s3_require_protocol_permission") && Common.check_protocol("S3", s().SG("allowed_protocols")) < 0) {
				error(403, "AccessDenied", "S3 is not allowed for this account.");
				return;
			}
			// root_dir is recomputed for this domain on each request. rootDir, bucketBase,
			// makeParents and listBuckets all read it from the user record.
			s().user.put("root_dir", SessionCrush.getRootDir(domain, s().uVFS, s().user, false, false));
			// S3Uploads.sweep runs on every authenticated request, before any handler runs.
			S3Uploads.sweep();
			route();
		} catch (Exception e) {
			Log.log("HTTP_SERVER", 1, e);
			// The fallback 500 is written only while no status line has gone out. After writeHead
			// or a hand-off to the download handler, a second status line would land inside a
			// response that is already under way.
			if (!responded) {
				error(500, "InternalError", "We encountered an internal error. Please try again.");
			}
		} finally {
			// Always runs. It clears the headers getObject handed to the download handler and
			// resets the VFS cache so the next request on this session starts without cached
			// items.
			h.s3_download_headers = null;
			s().uVFS.reset();
		}
	}

	/**
	 * Set by writeHead, and by getObject before the body goes to the download handler. process
	 * reads it to decide whether an error response can still be sent.
	 */
	boolean responded = false;
	/** Cap on open multipart uploads per user; each one holds staged part
	 * files on the server's disk.
	 */
	static final int MAX_OPEN_UPLOADS = 1000;

	/**
	 * Dispatch has three levels: no bucket means the service, a bucket without a key means a
	 * bucket operation, and a key means an object operation. Bucket sub-resources that this server
	 * does not keep answer with an empty configuration document or with the 404 code S3 uses for
	 * an absent configuration.
	 */
	void route() throws Exception {
		String m = r.method;
		// Service level.
		if (r.bucket.equals("")) {
			// Only GET and HEAD apply to the service root. HEAD runs listBuckets as well, and
			// respond leaves out the body.
			if (!m.equals("GET") && !m.equals("HEAD")) {
				error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
			} else {
				listBuckets();
			}
			return;
		}
		// The bucket name is checked before any lookup, so bucketBase never joins a name
		// containing a slash, a dot segment or control characters onto root_dir.
		if (!validBucket(r.bucket)) {
			error(400, "InvalidBucketName", "The specified bucket is not valid.");
			return;
		}
		// Bucket level.
		if (r.key.equals("")) {
			// PUT is exempt because it is the call that creates the bucket. In single mode
			// bucketExists returns true, so this check never refuses there.
			if (!m.equals("PUT") && !bucketExists()) {
				error(404, "NoSuchBucket", "The specified bucket does not exist");
				return;
			}
			if (m.equals("HEAD")) {
				headBucket();
			} else if (m.equals("GET")) {
				// r.has tests whether a query flag is present. When a request carries several
				// flags, the order of these tests decides which one counts; for example, ?location
				// is checked before the listing branches.
				if (r.has("location")) {
					location();
				} else if (r.has("uploads")) {
					listUploads();
				} else if (r.has("versions")) {
					list(3);
				} else if (r.has("versioning")) {
					respond(200, new S3Xml("VersioningConfiguration").toString(), null);
				} else if (r.has("acl")) {
					acl();
				} else if (r.has("logging")) {
					respond(200, new S3Xml("BucketLoggingStatus").toString(), null);
				} else if (r.has("notification")) {
					respond(200, new S3Xml("NotificationConfiguration").toString(), null);
				} else if (r.has("requestPayment")) {
					respond(200, new S3Xml("RequestPaymentConfiguration").el("Payer", "BucketOwner").toString(), null);
				} else if (r.has("accelerate")) {
					respond(200, new S3Xml("AccelerateConfiguration").toString(), null);
				} else if (r.has("cors")) {
					error(404, "NoSuchCORSConfiguration", "The CORS configuration does not exist");
				} else if (r.has("policy")) {
					error(404, "NoSuchBucketPolicy", "The bucket policy does not exist");
				} else if (r.has("policyStatus")) {
					error(404, "NoSuchBucketPolicy", "The bucket policy does not exist");
				} else if (r.has("lifecycle")) {
					error(404, "NoSuchLifecycleConfiguration", "The lifecycle configuration does not exist");
				} else if (r.has("tagging")) {
					error(404, "NoSuchTagSet", "The TagSet does not exist");
				} else if (r.has("encryption")) {
					error(404, "ServerSideEncryptionConfigurationNotFoundError", "The server side encryption configuration was not found");
				} else if (r.has("website")) {
					error(404, "NoSuchWebsiteConfiguration", "The specified bucket does not have a website configuration");
				} else if (r.has("replication")) {
					error(404, "ReplicationConfigurationNotFoundError", "The replication configuration was not found");
				} else if (r.has("object-lock")) {
					error(404, "ObjectLockConfigurationNotFoundError", "Object Lock configuration does not exist for this bucket");
				} else if (r.has("ownershipControls")) {
					error(404, "OwnershipControlsNotFoundError", "The bucket ownership controls were not found");
				} else if (r.has("publicAccessBlock")) {
					error(404, "NoSuchPublicAccessBlockConfiguration", "The public access block configuration was not found");
				} else if (r.has("analytics") || r.has("metrics") || r.has("inventory") || r.has("intelligent-tiering")) {
					error(501, "NotImplemented", "A header you provided implies functionality that is not implemented");
				} else if (r.q("list-type").equals("2")) {
					list(2);
				} else {
					list(1);
				}
			} else if (m.equals("PUT")) {
				// PUT ?acl is accepted and ignored. A bare PUT creates the bucket, and a PUT with
				// any other query parameter is answered as not implemented.
				if (r.has("acl")) {
					okEmpty(200);
				} else if (r.query.size() == 0) {
					createBucket();
				} else {
					notImplemented();
				}
			} else if (m.equals("DELETE")) {
				if (r.query.size() == 0) {
					deleteBucket();
				} else if (r.has("cors") || r.has("policy") || r.has("lifecycle") || r.has("tagging")
						|| r.has("website") || r.has("encryption") || r.has("replication")
						|| r.has("ownershipControls") || r.has("publicAccessBlock")) {
					okEmpty(204); // Nothing exists, so it is nothing removed.
				} else {
					notImplemented();
				}
			} else if (m.equals("POST")) {
				// POST ?delete is the multi-object delete. It is the only POST accepted at bucket
				// level.
				if (r.has("delete")) {
					deleteObjects();
				} else {
					notImplemented();
				}
			} else {
				error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
			}
			return;
		}
		// Object level.
		if (!bucketExists()) {
			error(404, "NoSuchBucket", "The specified bucket does not exist");
			return;
		}
		// vfsPath returns null for '.', '..' or NUL in the key, so no handler below ever receives
		// such a path.
		String path = vfsPath(r.key);
		if (path == null) {
			error(400, "InvalidArgument", "The key contains a path segment ('.' or '..') this server cannot store.");
			return;
		}
		// && binds tighter than ||, so create is true for any PUT, or for a POST that carries
		// uploads or uploadId (initiating or completing a multipart upload). It tells
		// invalidNameRefusal whether a name is being created.
		boolean create = m.equals("PUT") || m.equals("POST") && (r.has("uploads") || r.has("uploadId"));
		String invalid_name = s().invalidNameRefusal(path, create);
		if (invalid_name != null) {
			error(403, "AccessDenied", invalid_name);
			return;
		}
		if (m.equals("GET") || m.equals("HEAD")) {
			// uploadId on a GET lists the upload's parts. A HEAD with uploadId skips this branch
			// and falls through the other flags to getObject.
			if (r.has("uploadId") && m.equals("GET")) {
				listParts(path);
			} else if (r.has("acl")) {
				acl();
			} else if (r.has("tagging")) {
				respond(200, new S3Xml("Tagging").open("TagSet").close().toString(), null);
			} else if (r.has("attributes")) {
				attributes(path);
			} else if (r.has("retention") || r.has("legal-hold")) {
				error(404, "NoSuchObjectLockConfiguration", "The specified object does not have a ObjectLock configuration");
			} else if (r.has("torrent")) {
				notImplemented();
			} else {
				getObject(path);
			}
		} else if (m.equals("PUT")) {
			// uploadId together with partNumber marks UploadPart, and the copy-source header turns
			// it into UploadPartCopy. For a plain PUT, the copy-source test comes after acl and
			// tagging, so those sub-resource calls are never treated as copies.
			if (r.has("uploadId") && r.has("partNumber")) {
				if (r.hasHeader("X-AMZ-COPY-SOURCE")) {
					uploadPartCopy(path);
				} else {
					uploadPart(path);
				}
			} else if (r.has("acl")) {
				putObjectAcl(path);
			} else if (r.has("tagging") || r.has("retention") || r.has("legal-hold")) {
				notImplemented();
			} else if (r.hasHeader("X-AMZ-COPY-SOURCE")) {
				copyObject(path);
			} else {
				putObject(path);
			}
		} else if (m.equals("DELETE")) {
			if (r.has("uploadId")) {
				abortUpload(path);
			} else if (r.has("tagging")) {
				okEmpty(204);
			} else {
				// deleteKey returns {code, message, status} with the status as a string, so it is
				// parsed back into an int here.
				String[] err = deleteKey(r.key);
				if (err == null) {
					okEmpty(204);
				} else {
					error(Integer.parseInt(err[2]), err[0], err[1]);
				}
			}
		} else if (m.equals("POST")) {
			if (r.has("uploads")) {
				createUpload(path);
			} else if (r.has("uploadId")) {
				completeUpload(path);
			} else {
				notImplemented();
			}
		} else {
			error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
		}
	}

	String rootDir() {
		return s().SG("root_dir");
	}

	/** In "folders" mode each top-level folder of the root directory is a
	 * bucket; otherwise the root directory itself is the one bucket.
	 */
	boolean foldersMode() {
		return listenerProp("s3_bucket_mode", "single").equalsIgnoreCase("folders");
	}

	/** A bucket name is one path segment of at most 255 characters without
	 * control characters.
	 */
	static boolean validBucket(String b) {
		// For example, "photos" passes, while "a/b", "..", a name with a tab (char 9) and a name
		// of 256 characters fail.
		if (b.equals("") || b.equals(".") || b.equals("..") || b.indexOf('/') >= 0 || b.indexOf('\\') >= 0 || b.length() > 255) {
			return false;
		}
		for (int x = 0; x < b.length(); x++) {
			if (b.charAt(x) < 32) {
				return false;
			}
		}
		return true;
	}

	String bucketBase(String bucket) {
		if (foldersMode()) {
			// The bucket name is appended straight after root_dir, with a trailing '/' so keys can
			// be joined on. For example, root "/u/" and bucket "b" give "/u/b/".
			return rootDir() + bucket + "/";
		}
		return rootDir();
	}

	boolean bucketExists() throws Exception {
		return bucketExists(r.bucket);
	}

	boolean bucketExists(String bucket) throws Exception {
		// Single mode has one implicit bucket, so any valid name counts as existing and the folder
		// is not checked.
		if (!foldersMode()) {
			return true;
		}
		Properties item = s().uVFS.get_item(bucketBase(bucket));
		// Only a folder counts. A file with the bucket's name does not make a bucket.
		return item != null && item.getProperty("type", "").equalsIgnoreCase("DIR");
	}

	/** Maps bucket/key onto a virtual path under the bucket's base. Null when
	 * a path segment is '.' or '..', or the key holds a NUL: such keys are
	 * refused rather than silently renamed.
	 */
	String vfsPath(String key) {
		return vfsPath(r.bucket, key);
	}

	String vfsPath(String bucket, String key) {
		// Backslashes count as separators for the segment check, so "a\..\b" is refused just like
		// "a/../b".
		String k = key.replace('\\', '/');
		if (k.indexOf('\0') >= 0) { // A NUL addresses no file.
			return null;
		}
		// The -1 limit keeps empty segments, so "a//b" and a trailing "/" pass. Only segments that
		// are exactly "." or ".." are refused; "a..b" is allowed.
		String[] segs = k.split("/", -1);
		for (int x = 0; x < segs.length; x++) {
			if (segs[x].equals(".") || segs[x].equals("..")) {
				return null;
			}
		}
		String base = bucketBase(bucket);
		String path = base + key;
		// Belt and braces: the dot check above covers this.
		String dotted = com.branevik.client.Common.dots(path);
		// dots resolves the joined path, and the result has to stay under the bucket base for the
		// path to be returned.
		if (!dotted.startsWith(base)) {
			return null;
		}
		return path;
	}

	static String reason(int status) {
		// Reason phrases for the status line. Codes not listed here get the generic word "Status".
		switch (status) {
			case 100: return "Continue";
			case 200: return "OK";
			case 204: return "No Content";
			case 206: return "Partial Content";
			case 304: return "Not Modified";
			case 400: return "Bad Request";
			case 403: return "Forbidden";
			case 404: return "Not Found";
			case 405: return "Method Not Allowed";
			case 409: return "Conflict";
			case 411: return "Length Required";
			case 412: return "Precondition Failed";
			case 413: return "Content Too Large";
			case 416: return "Range Not Satisfiable";
			case 500: return "Internal Server Error";
			case 501: return "Not Implemented";
			case 503: return "Service Unavailable";
			case 507: return "Insufficient Storage";
			default: return "Status";
		}
	}

	/** A reply sent while a request body may still be unread ends the
	 * keep-alive connection after the response.
	 */
	void closeIfBodyUnread() {
		// A positive http_len_max or chunked framing means the request carried a body. When a
		// reply goes out before that body is read, marking the session done stops the unread bytes
		// from being parsed as the next request.
		if (h.http_len_max > 0 || h.chunked) {
			h.done = true;
		}
	}

	void writeHead(int status, List<String> headers) throws Exception {
		// responded is set before anything is written, so an exception part-way through the head
		// still keeps process from writing a second status line. Callers must add their own
		// Content headers and the blank line that ends the head.
		responded = true;
		h.write_command_http("HTTP/1.1 " + status + " " + reason(status));
		h.write_standard_headers();
		h.write_command_http("x-amz-request-id: " + r.request_id);
		h.write_command_http("x-amz-id-2: " + r.request_id);
		if (headers != null) {
			for (int x = 0; x < headers.size(); x++) {
				h.write_command_http(headers.get(x));
			}
		}
	}

	void respond(int status, String xml, List<String> headers) throws Exception {
		writeHead(status, headers);
		// The body is measured in UTF-8 bytes, so multi-byte characters in keys or messages are
		// counted correctly in Content-Length.
		byte[] b = xml == null ? new byte[0] : xml.getBytes("UTF8");
		if (xml != null) {
			h.write_command_http("Content-Type: application/xml");
		}
		// 204 and 304 carry no Content-Length. Every other status gets the length, including a
		// HEAD, which declares the size its GET body would have.
		if (status != 204 && status != 304) {
			h.write_command_http("Content-Length: " + b.length);
		}
		h.write_command_http("");
		// HEAD replies and empty bodies stop after the blank line. Otherwise the XML goes out
		// unchanged.
		if (!r.isHead() && b.length > 0) {
			// Raw, so the bytes sent match the UTF8 length declared above.
			h.write_command_raw(xml);
		}
	}

	void okEmpty(int status) throws Exception {
		closeIfBodyUnread();
		respond(status, null, null);
	}

	/** An S3 error document with the request-id headers. */
	void error(int status, String code, String message) throws Exception {
		closeIfBodyUnread();
		writeError(status, code, message, null);
	}

	void writeError(int status, String code, String message, List<String> headers) throws Exception {
		S3Xml x = new S3Xml("Error", true);
		// A null message becomes an empty Message element instead of failing.
		x.el("Code", code).el("Message", message == null ? "" : message);
		if (r != null) {
			x.el("Resource", r.path).el("RequestId", r.request_id);
		}
		if (r != null && r.isHead()) { // HEAD requests get headers but no body to convey the error.
			if (headers == null) {
				headers = new ArrayList<String>();
			}
			headers.add("x-amz-error-code: " + code);
		}
		// Every S3 error is logged with the method, path, status and code before it is sent, so
		// refusals can be traced in the server log.
		Log.log("HTTP_SERVER", 1, "S3: " + (r == null ? "" : r.method + " " + r.path) + " -> " + status + " " + code + ": " + message);
		respond(status, x.toString(), headers);
	}

	void notImplemented() throws Exception {
		error(501, "NotImplemented", "A header you provided implies functionality that is not implemented");
	}

	/** Clients that send Expect: 100-continue hold the body until they are
	 * told to go on.
	 */
	void send100Continue() throws Exception {
		// Only HTTP/1.1 requests that asked for it get the interim reply, which ends with its own
		// blank line; the real status follows later through writeHead. putObject and uploadPart
		// call this after all their header checks, so a client that is refused never sends its
		// data.
		if (r.header("EXPECT").equalsIgnoreCase("100-continue") && h.request_http11) {
			h.write_command_http("HTTP/1.1 100 Continue");
			h.write_command_http("");
		}
	}

	/** An XML response whose 200 status goes out before the work is done:
	 * chunked on HTTP/1.1, ended by closing the connection otherwise. tick()
	 * sends a space at most every five seconds to keep the connection busy,
	 * and a failure after start() goes out as a terminal <Error> body.
	 */
	class Streamed implements S3Store.Tick {
		/**
		 * Set once in start from the request's HTTP version. send and finish frame their output
		 * according to it.
		 */
		boolean chunked_out;
		/**
		 * Time of the last write in milliseconds. tick compares the current time against it.
		 */
		long last = 0;

		void start() throws Exception {
			// With HTTP/1.0 there is no chunked encoding and no length known ahead of time, so the
			// body ends when the connection closes. That is why done is set and Connection: close
			// is sent.
			chunked_out = h.request_http11;
			writeHead(200, null);
			h.write_command_http("Content-Type: application/xml");
			if (chunked_out) {
				h.write_command_http("Transfer-Encoding: chunked");
			} else {
				h.done = true;
				h.write_command_http("Connection: close");
			}
			h.write_command_http("");
			// The XML declaration goes out at once, so the client sees the body begin. finish
			// removes the declaration from the final document so it does not appear twice.
			send("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			last = System.currentTimeMillis();
		}

		void send(String s) throws Exception {
			byte[] b = s.getBytes("UTF8");
			if (chunked_out) {
				// Each send is one chunk: the length in hex, CRLF, the data, then CRLF. For
				// example, the one-space keep-alive goes out as "1\r\n \r\n".
				h.original_os.write((Integer.toHexString(b.length) + "\r\n").getBytes("UTF8"));
			}
			h.original_os.write(b);
			if (chunked_out) {
				h.original_os.write("\r\n".getBytes("UTF8"));
			}
			// Flushing pushes keep-alive spaces to the client at once instead of leaving them in a
			// buffer.
			h.original_os.flush();
		}

		public void tick() {
			// S3Store.read and S3Store.store receive this object as their Tick. Writes at most
			// every 5000 ms keep the output sparse. XML allows whitespace between the declaration
			// and the root element, so the padding spaces leave the final document valid.
			if (System.currentTimeMillis() - last < 5000) {
				return;
			}
			last = System.currentTimeMillis();
			try {
				// A failed keep-alive write is logged at level 2 and swallowed, so it does not
				// abort the read or store that called tick.
				send(" ");
			} catch (Exception e) {
				Log.log("HTTP_SERVER", 2, e);
			}
		}

		void finish(String xml) throws Exception {
			// For example, "<?xml version=\"1.0\"?>\n<CopyObjectResult>" becomes
			// "<CopyObjectResult>", because start has already sent a declaration.
			if (xml.startsWith("<?xml")) {
				xml = xml.substring(xml.indexOf("?>") + 2).trim();
			}
			send(xml);
			if (chunked_out) {
				// The zero-length chunk and its trailing CRLF end the chunked body.
				h.original_os.write("0\r\n\r\n".getBytes("UTF8"));
				h.original_os.flush();
			}
		}

		void fail(String code, String message) throws Exception {
			Log.log("HTTP_SERVER", 1, "S3: " + r.method + " " + r.path + " -> " + code + ": " + message);
			// The 200 status went out in start, so a failure can only be reported in the body, as
			// an Error document with the usual Code, Message, Resource and RequestId.
			S3Xml x = new S3Xml("Error", true);
			x.el("Code", code).el("Message", message).el("Resource", r.path).el("RequestId", r.request_id);
			finish(x.toString());
		}
	}

	// ---- shared helpers -------------------------------------------------

	/** The owner of multipart uploads: the user name qualified with the
	 * listener's linked server.
	 */
	String owner() {
		// Upload records are matched against this string, so the same user name under a different
		// linkedServer does not see or touch another owner's uploads. With no listener item or no
		// linkedServer, the owner of user "ann" is "ann|".
		return s().uiSG("user_name") + "|" + (h.server_item == null ? "" : h.server_item.getProperty("linkedServer", ""));
	}

	void ownerXml(S3Xml x, String element) {
		// The user name is used for both the ID and the DisplayName of owners and initiators.
		x.open(element).el("ID", s().uiSG("user_name")).el("DisplayName", s().uiSG("user_name")).close();
	}

	static long modified(Properties item) {
		try {
			// A missing or non-numeric value gives 0 (the epoch) instead of an error. size below
			// follows the same rule.
			return Long.parseLong(item.getProperty("modified", "0"));
		} catch (Exception e) {
			return 0;
		}
	}

	static long size(Properties item) {
		try {
			return Long.parseLong(item.getProperty("size", "0"));
		} catch (Exception e) {
			return 0;
		}
	}

	/** Folders get the MD5 of empty content; files an opaque digest of size
	 * and modification second, suffixed "-1".
	 */
	public static String etag(Properties item) {
		if (item.getProperty("type", "").equalsIgnoreCase("DIR")) {
			return "\"d41d8cd98f00b204e9800998ecf8427e\"";
		}
		// For example, size 1024 modified at 5500 ms gives the basis "1024:5". The "-1" suffix
		// keeps this digest apart from a plain content MD5. Within one second, the same size
		// always yields the same etag.
		String basis = size(item) + ":" + (modified(item) / 1000);
		try {
			return "\"" + S3Checksum.hex(Fips.md5().digest(basis.getBytes("UTF8"))) + "-1\"";
		} catch (Exception e) {
			// If the MD5 digest cannot be produced, the empty-content digest with "-1" is
			// returned, so a file still gets an etag.
			return "\"d41d8cd98f00b204e9800998ecf8427e-1\"";
		}
	}

	/** Strip quotes and the W/ marker of a single ETag token. */
	static String unquote(String etag) {
		if (etag == null) {
			return "";
		}
		// For example, W/"AbC" becomes abc. Lowercasing makes hex etags compare without regard to
		// case.
		etag = etag.trim();
		if (etag.startsWith("W/")) {
			etag = etag.substring(2);
		}
		// The length check keeps a lone quote character from being reduced to an empty string by
		// the substring.
		if (etag.startsWith("\"") && etag.endsWith("\"") && etag.length() >= 2) {
			etag = etag.substring(1, etag.length() - 1);
		}
		return etag.toLowerCase();
	}

	/** S3 conditional lists may hold several ETags, comma separated, or the
	 * single "*" wildcard.
	 */
	static boolean etagListMatches(String header, String etag) {
		// Tokens are split on commas and trimmed. For example, the header "\"a\", \"B\"" matches
		// the etag "\"b\"" through unquote's lowercasing.
		String[] parts = header.split(",");
		for (int x = 0; x < parts.length; x++) {
			String p = parts[x].trim();
			if (p.equals("*") || unquote(p).equals(unquote(etag))) {
				return true;
			}
		}
		return false;
	}

	/** S3 precondition semantics for the given headers against the target's
	 * etag and modification time, compared in whole seconds. Returns the
	 * status to answer with (412 or 304) or 0 to proceed. If-None-Match takes
	 * the place of If-Modified-Since when both are present. With read false a
	 * matching If-None-Match answers 412 and If-Modified-Since is ignored.
	 */
	static int preconditions(String if_match, String if_none_match, String if_modified_since,
			String if_unmodified_since, String etag, long modified_ms, boolean read) {
		// Comparisons use whole seconds because HTTP dates carry no milliseconds. For example, a
		// modification at 10900 ms counts as second 10.
		long mod_s = modified_ms / 1000;
		// When If-Match is present, If-Unmodified-Since is not consulted at all.
		if (!if_match.equals("")) {
			if (!etagListMatches(if_match, etag)) {
				return 412;
			}
		} else if (!if_unmodified_since.equals("")) {
			long d = S3Xml.parseHttpDate(if_unmodified_since);
			// A date that does not parse (parseHttpDate below 0) is ignored instead of failing the
			// request. The same holds for If-Modified-Since below.
			if (d >= 0 && mod_s > d / 1000) {
				return 412;
			}
		}
		if (!if_none_match.equals("")) {
			if (etagListMatches(if_none_match, etag)) {
				// A read answers a matching If-None-Match with 304 Not Modified. A copy source
				// (read false) answers it with 412.
				return read ? 304 : 412;
			}
		} else if (!if_modified_since.equals("") && read) {
			long d = S3Xml.parseHttpDate(if_modified_since);
			// For example, an object modified at 10500 ms and an If-Modified-Since of second 10
			// give mod_s 10, which is not later, so the answer is 304.
			if (d >= 0 && mod_s <= d / 1000) {
				return 304;
			}
		}
		return 0;
	}

	/** The client's modification time in milliseconds, taken from
	 * x-amz-meta-mtime, x-amz-meta-modified or s3cmd's attrs header; 0 when
	 * none is given or it does not parse.
	 */
	long requestedMtime() {
		try {
			String v = r.header("X-AMZ-META-MTIME"); // "seconds.fraction".
			if (!v.equals("")) {
				// For example, "1.5" becomes 1500 ms. The fraction is truncated to whole
				// milliseconds by the cast.
				return (long) (Double.parseDouble(v) * 1000);
			}
			v = r.header("X-AMZ-META-MODIFIED"); // Milliseconds.
			if (!v.equals("")) {
				return Long.parseLong(v);
			}
			v = r.header("X-AMZ-META-S3CMD-ATTRS");
			if (v.indexOf("mtime:") < 0) {
				return 0;
			}
			v = v.substring(v.indexOf("mtime:") + "mtime:".length());
			if (v.indexOf('/') >= 0) {
				// The attrs fields are separated by '/'. For example, "uid:0/mtime:12/mode:1"
				// gives 12, which returns as 12000 ms.
				v = v.substring(0, v.indexOf('/'));
			}
			return Long.parseLong(v.trim()) * 1000;
		} catch (Exception e) {
			// Any parse failure in the three headers is logged at level 2 and reads as 0, meaning
			// no client time.
			Log.log("HTTP_SERVER", 2, e);
			return 0;
		}
	}

	/** The modification time as meta headers: seconds with three decimals,
	 * and milliseconds.
	 */
	static void mtimeHeaders(List<String> headers, long modified_ms) {
		// For example, 12345 ms gives "x-amz-meta-mtime: 12.345" and "x-amz-meta-modified: 12345".
		// requestedMtime reads either form back.
		headers.add("x-amz-meta-mtime: " + (modified_ms / 1000) + "." + String.format("%03d", modified_ms % 1000));
		headers.add("x-amz-meta-modified: " + modified_ms);
	}

	/** Content type by extension when it is a media type; anything else is
	 * served as application/octet-stream.
	 */
	String mimeType(String name) {
		try {
			com.branevik.client.Common.updateMimes();
			// The extension is looked up in upper case with its dot, so "a.Txt" looks up ".TXT". A
			// name with no dot uses the empty key and ends up as application/octet-stream.
			String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')).toUpperCase() : "";
			String m = com.branevik.client.Common.mimes.getProperty(ext, "");
			// A mapping that isMediaType rejects is not used, so only media types keep the content
			// type taken from the name.
			if (m.equals("") || !ServerSessionAJAX.isMediaType(m)) {
				return "application/octet-stream";
			}
			return m;
		} catch (Exception e) {
			return "application/octet-stream";
		}
	}

	/** Fetch destinations under which a browser would run or apply the
	 * response as code.
	 */
	static boolean scriptDestination(String dest) {
		// These are compared against the lowercased Sec-Fetch-Dest value that getObject passes in.
		String[] code = {"script", "style", "worker", "sharedworker", "serviceworker", "audioworklet", "paintworklet", "xslt", "manifest"};
		for (int x = 0; x < code.length; x++) {
			if (code[x].equals(dest)) {
				return true;
			}
		}
		return false;
	}

	/** MIME types a browser renders as active content (HTML, SVG, XML),
	 * judged after the parameters are stripped. An empty type or one without
	 * a slash counts as active too.
	 */
	static boolean activeContent(String content_type) {
		// For example, "Text/HTML; charset=utf-8" reduces to "text/html" and is active,
		// "image/png" is not, and "foo" with no slash is active.
		String t = content_type == null ? "" : content_type.trim().toLowerCase();
		if (t.indexOf(';') >= 0) {
			t = t.substring(0, t.indexOf(';')).trim();
		}
		if (t.equals("") || t.equals("text/html") || t.equals("application/xhtml+xml") || t.equals("image/svg+xml")
				|| t.equals("text/xml") || t.equals("application/xml") || t.equals("text/xsl") || t.endsWith("+xml")) {
			return true;
		}
		// Any type that still mentions html or xml counts as active, even when it is not among the
		// exact names above.
		return t.indexOf('/') < 0 || t.indexOf("html") >= 0 || t.indexOf("xml") >= 0;
	}

	/** Replace control characters before a client-supplied value is written
	 * into a response header, so a CR or LF cannot start a new header.
	 */
	static String headerValue(String s) {
		StringBuilder sb = new StringBuilder();
		for (int x = 0; x < s.length(); x++) {
			char c = s.charAt(x);
			// DEL (127) is replaced as well. For example, "a\r\nX: y" becomes "a  X: y" on one
			// header line.
			sb.append(c < 32 || c == 127 ? ' ' : c);
		}
		return sb.toString();
	}

	/** Read privilege plus the user's and server's name filters. */
	boolean canRead(String path, Properties item) throws Exception {
		// A trailing '/' is dropped first, so a folder is filtered by its own last segment and not
		// by an empty name.
		String name = Common.last(path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
		// Three gates in order: the RETR privilege on the path, then the session's "D" and "F"
		// name filters, then, for files only, the server's filename_filters_str and the user's
		// file_filter combined as a newline-separated list.
		if (!s().check_access_privs(path, "RETR")) {
			return false;
		}
		if (!s().filter_check("D", name) || !s().filter_check("F", name)) {
			return false;
		}
		if (item != null && item.getProperty("type", "").equalsIgnoreCase("FILE")
				&& !Common.filter_check("F", item.getProperty("name"), ServerStatus.SG("filename_filters_str") + "\r\n" + s().SG("file_filter"))) {
			return false;
		}
		return true;
	}

	/** Upload privilege plus the user's and server's name filters. */
	boolean canWrite(String path) throws Exception {
		// The same gates as canRead, using the STOR privilege and the session's "U" and "F"
		// filters. The combined file filter applies to every name, since the target may not exist
		// yet.
		String name = Common.last(path);
		if (!s().check_access_privs(path, "STOR")) {
			return false;
		}
		if (!s().filter_check("U", name) || !s().filter_check("F", name)) {
			return false;
		}
		if (!Common.filter_check("F", name, ServerStatus.SG("filename_filters_str") + "\r\n" + s().SG("file_filter"))) {
			return false;
		}
		return true;
	}

	/** S3 creates missing intermediate folders automatically; do_MKD does
	 * not. Returns "" on success or a reason string.
	 */
	String makeParents(String path) throws Exception {
		String parent = Common.all_but_last(path);
		// A parent that is no longer than root_dir is the root itself, so nothing is created. For
		// example, root "/u/" and path "/u/a.txt" stop here.
		if (parent.length() <= rootDir().length()) {
			return "";
		}
		Properties p = s().uVFS.get_item(parent);
		if (p != null) {
			return p.getProperty("type", "").equalsIgnoreCase("DIR") ? "" : "A file exists where a folder of this key is needed.";
		}
		String err = s().do_MKD(true, parent);
		// The cache is reset so the get_item below sees a folder that do_MKD has just made.
		s().uVFS.reset();
		if (SessionCrush.invalidNameText(err) != null) {
			return SessionCrush.invalidNameText(err);
		}
		// An error from do_MKD is ignored when the parent exists afterwards, for example when a
		// parallel request created it first.
		if (!err.equals("") && s().uVFS.get_item(parent) == null) {
			return LOC.G(err);
		}
		return "";
	}

	/** Splits an X-Amz-Copy-Source into {bucket, key}; null when malformed.
	 * Versioned sources only admit "null", the one version this server has.
	 */
	String[] copySource() {
		String src = r.header("X-AMZ-COPY-SOURCE");
		// For example, "src/k.txt?versionId=null" keeps "src/k.txt", while any other versionId
		// refuses the copy. Other query text after '?' is dropped without a check.
		if (src.indexOf('?') >= 0) {
			String q = src.substring(src.indexOf('?') + 1);
			src = src.substring(0, src.indexOf('?'));
			if (q.startsWith("versionId=") && !q.equals("versionId=null")) {
				return null;
			}
		}
		// Decoding happens after the query is cut off, so an encoded '?' inside the key stays part
		// of the key.
		src = S3Request.decode(src, false);
		if (src.startsWith("/")) {
			src = src.substring(1);
		}
		int slash = src.indexOf('/');
		// slash <= 0 covers both a source with no slash and one with an empty bucket name, such as
		// "//k" after the leading slash has been stripped.
		if (slash <= 0) {
			return null;
		}
		String bucket = src.substring(0, slash);
		String key = src.substring(slash + 1);
		if (key.equals("") || !validBucket(bucket)) {
			return null;
		}
		return new String[] { bucket, key };
	}

	/** XXE-hardened parse of a small client XML body: no DOCTYPE, no
	 * external entities, no entity expansion.
	 */
	static Document parseXml(byte[] b) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		f.setFeature("http://xml.org/sax/features/external-general-entities", false);
		f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		f.setXIncludeAware(false);
		f.setExpandEntityReferences(false);
		f.setNamespaceAware(false);
		DocumentBuilder db = f.newDocumentBuilder();
		db.setErrorHandler(null);
		// A parse failure throws. deleteObjects and completeUpload answer it with MalformedXML.
		return db.parse(new ByteArrayInputStream(b));
	}

	static String childText(Element e, String name) {
		// getElementsByTagName searches every descendant, so the first match at any depth is used.
		// Returning null lets callers tell an absent element from an empty one.
		NodeList nl = e.getElementsByTagName(name);
		if (nl.getLength() == 0) {
			return null;
		}
		return nl.item(0).getTextContent();
	}

	/** Reads a small client body, honoring chunked and aws-chunked framing.
	 * Returns null after writing an error response when it exceeds max.
	 */
	byte[] readSmallBody(long max) throws Exception {
		// The declared length is checked first, so a body known to be too large is refused without
		// reading it. error then ends keep-alive through closeIfBodyUnread.
		long len = S3Body.declaredLength(h, r);
		if (len > max) {
			error(400, "MalformedXML", "The XML you provided is too large.");
			return null;
		}
		InputStream in = h.original_is;
		// The flag is true when x-amz-content-sha256 announces a signed streaming payload. It is
		// passed to S3ChunkedInputStream together with the auth result.
		if (S3Body.isAwsChunked(r)) {
			in = new S3ChunkedInputStream(h.original_is, h.s3_auth, r.header("X-AMZ-CONTENT-SHA256").toUpperCase().startsWith("STREAMING-AWS4-HMAC-SHA256-PAYLOAD"));
		}
		java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
		// With a Content-Length, exactly that many bytes are read, so the connection stays aligned
		// for the next request. With chunked framing the limit is max + 1, which reads just far
		// enough to prove the body is too large.
		long remaining = S3Body.isAwsChunked(r) || h.chunked ? max + 1 : h.http_len_max;
		byte[] b = new byte[16384];
		while (remaining > 0) {
			int n = in.read(b, 0, (int) Math.min(b.length, remaining));
			if (n < 0) {
				break;
			}
			baos.write(b, 0, n);
			remaining -= n;
			if (baos.size() > max) {
				// Stopping mid-body leaves bytes unread that closeIfBodyUnread may not detect, so
				// done is set directly to end the connection.
				h.done = true;
				error(400, "MalformedXML", "The XML you provided is too large.");
				return null;
			}
		}
		return baos.toByteArray();
	}

	// ---- service, bucket and object reads -------------------------------

	void listBuckets() throws Exception {
		S3Xml x = new S3Xml("ListAllMyBucketsResult");
		ownerXml(x, "Owner");
		x.open("Buckets");
		if (foldersMode()) {
			Vector items = new Vector();
			try {
				// A listing failure is logged, and the reply is an empty Buckets list instead of
				// an error.
				s().uVFS.getListing(items, rootDir());
			} catch (Exception e) {
				Log.log("HTTP_SERVER", 1, e);
			}
			List<Properties> dirs = new ArrayList<Properties>();
			for (int i = 0; i < items.size(); i++) {
				Properties item = (Properties) items.elementAt(i);
				// Only folders that pass LIST_handler.checkName for this session are offered as
				// buckets. Files at the root never appear here.
				if (item.getProperty("type", "").equalsIgnoreCase("DIR") && LIST_handler.checkName(item, s(), false, false)) {
					dirs.add(item);
				}
			}
			// Sorting with S3Listing.compareKeys puts buckets in the same order as keys in object
			// listings.
			dirs.sort((a, b) -> S3Listing.compareKeys(a.getProperty("name", ""), b.getProperty("name", "")));
			for (Properties item : dirs) {
				String name = SessionCrush.listName(item);
				// A name XML cannot carry is left out instead of breaking the whole document.
				if (!S3Xml.isXmlSafe(name)) {
					continue;
				}
				x.open("Bucket").el("Name", name).el("CreationDate", S3Xml.isoDate(modified(item))).close();
			}
		} else {
			Properties root = s().uVFS.get_item(rootDir());
			// In single mode the one bucket is named by s3_bucket_name (default "bucket"), and its
			// creation date is the root folder's modification time, or 0 when the root cannot be
			// read.
			x.open("Bucket").el("Name", listenerProp("s3_bucket_name", "bucket")).el("CreationDate", S3Xml.isoDate(root == null ? 0 : modified(root))).close();
		}
		x.close();
		respond(200, x.toString(), null);
	}

	/** The configured s3_region, us-east-1 when it is not set. */
	String region() {
		String reg = ServerStatus.SG("s3_region").trim();
		// A blank value, and the literal value "s3_region", both count as unset.
		if (reg.equals("") || reg.equals("s3_region")) {
			reg = "us-east-1";
		}
		return reg;
	}

	void headBucket() throws Exception {
		List<String> headers = new ArrayList<String>();
		headers.add("x-amz-bucket-region: " + region());
		respond(200, null, headers);
	}

	void location() throws Exception {
		S3Xml x = new S3Xml("LocationConstraint");
		String reg = region();
		// The element is built empty, and the region is spliced in before its closing tag.
		// us-east-1 stays empty; any other region is escaped first.
		respond(200, x.toString().replace("</LocationConstraint>", (reg.equals("us-east-1") ? "" : S3Xml.escape(reg)) + "</LocationConstraint>"), null);
	}

	/** S3 ACLs are not emulated: the user is the owner and has full control. */
	void acl() throws Exception {
		S3Xml x = new S3Xml("AccessControlPolicy");
		ownerXml(x, "Owner");
		x.open("AccessControlList").open("Grant");
		// The Grantee needs xsi namespace attributes that S3Xml.open does not write, so the tag is
		// appended raw and pushed onto the stack so that close() can end it.
		x.sb.append("<Grantee xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"CanonicalUser\">");
		x.stack.add("Grantee");
		// The first close ends Grantee. After Permission, the two closes end Grant and
		// AccessControlList.
		x.el("ID", s().uiSG("user_name")).el("DisplayName", s().uiSG("user_name")).close();
		x.el("Permission", "FULL_CONTROL").close().close();
		respond(200, x.toString(), null);
	}

	void createBucket() throws Exception {
		// A CreateBucketConfiguration body is read and ignored.
		if ((h.http_len_max > 0 || h.chunked) && readSmallBody(65536) == null) {
			// readSmallBody has already written the error response when it returns null. Reading
			// the body also keeps the connection usable for the next request.
			return;
		}
		List<String> headers = new ArrayList<String>();
		// The Location header carries the bucket name encoded with S3Request.awsEncode.
		headers.add("Location: /" + S3Request.awsEncode(r.bucket, false));
		// Only folders mode creates anything. In single mode, or when the folder already exists,
		// the call reports success, so creating an existing bucket is not an error.
		if (foldersMode() && !bucketExists()) {
			String path = rootDir() + r.bucket + "/";
			String invalid_name = s().invalidNameRefusal(path, true);
			if (invalid_name != null) {
				error(403, "AccessDenied", invalid_name);
				return;
			}
			// An error from do_MKD still counts as success when the bucket exists afterwards.
			String err = s().do_MKD(false, path);
			s().uVFS.reset();
			if (SessionCrush.invalidNameText(err) != null) {
				error(403, "AccessDenied", SessionCrush.invalidNameText(err));
			} else if (!err.equals("") && !bucketExists()) {
				error(403, "AccessDenied", LOC.G(err));
			} else {
				respond(200, null, headers);
			}
			return;
		}
		respond(200, null, headers);
	}

	void deleteBucket() throws Exception {
		String base = bucketBase(r.bucket);
		Vector items = new Vector();
		try {
			s().uVFS.getListing(items, base);
		} catch (Exception e) {
			Log.log("HTTP_SERVER", 1, e);
		}
		// Any entry, file or folder, makes the bucket non-empty, and nothing is removed
		// recursively.
		if (items.size() > 0) {
			error(409, "BucketNotEmpty", "The bucket you tried to delete is not empty");
			return;
		}
		// Single mode has no folder of its own to remove, so deleting the empty bucket just
		// reports success.
		if (!foldersMode()) {
			okEmpty(204);
			return;
		}
		String err = s().do_DELE(false, base);
		s().uVFS.reset();
		// A "not found" result from do_DELE counts as success, because the bucket is gone either
		// way.
		if (!err.equals("") && !err.equals("%DELE-not found%")) {
			error(403, "AccessDenied", LOC.G(err));
		} else {
			okEmpty(204);
		}
	}

	/** GET and HEAD of an object, with preconditions, response header
	 * overrides and byte ranges; the body goes out through the download
	 * handler.
	 */
	void getObject(String path) throws Exception {
		// Refused when a browser loads the object as a script, style or other
		// resource it would run or apply.
		String dest = r.header("SEC-FETCH-DEST").trim().toLowerCase();
		// The destination is the lowercased Sec-Fetch-Dest header. A request without that header
		// passes as the empty string.
		if (scriptDestination(dest)) {
			error(403, "AccessDenied", "Objects are not served as a " + dest + " of a web page.");
			return;
		}
		Properties item = s().uVFS.get_item(path);
		// A key ending in '/' addresses only a folder, and any other key only a file. For example,
		// "a" does not fetch the folder "a/".
		boolean folder = r.key.endsWith("/");
		if (item == null || folder != item.getProperty("type", "").equalsIgnoreCase("DIR")) {
			error(404, "NoSuchKey", "The specified key does not exist.");
			return;
		}
		if (!canRead(path, item)) {
			error(403, "AccessDenied", "Access Denied");
			return;
		}
		String etag = etag(item);
		long mod = modified(item);
		// read is true, so a matching If-None-Match or an If-Modified-Since the object does not
		// beat gives 304, not 412.
		int pre = preconditions(r.header("IF-MATCH"), r.header("IF-NONE-MATCH"), r.header("IF-MODIFIED-SINCE"), r.header("IF-UNMODIFIED-SINCE"), etag, mod, true);
		if (pre == 412) {
			error(412, "PreconditionFailed", "At least one of the pre-conditions you specified did not hold");
			return;
		}
		List<String> headers = new ArrayList<String>();
		headers.add("ETag: " + etag);
		headers.add("Last-Modified: " + S3Xml.httpDate(mod));
		// A 304 carries ETag and Last-Modified but no body and no Content-Length.
		if (pre == 304) {
			respond(304, null, headers);
			return;
		}
		// Objects are stored whole, so partNumber=1 stands for the entire object and any other
		// part number is refused.
		if (r.has("partNumber") && !r.q("partNumber").equals("1")) {
			error(416, "InvalidPartNumber", "The requested partnumber is not satisfiable");
			return;
		}
		mtimeHeaders(headers, mod);
		// The array holds pairs of query parameter and header name, walked two at a time. For
		// example, ?response-content-disposition=attachment adds "Content-Disposition:
		// attachment". Values pass through headerValue first.
		String[] overrides = {"response-cache-control", "Cache-Control", "response-content-disposition", "Content-Disposition", "response-content-encoding", "Content-Encoding", "response-content-language", "Content-Language", "response-expires", "Expires"};
		for (int x = 0; x < overrides.length; x += 2) {
			if (r.has(overrides[x])) {
				headers.add(overrides[x + 1] + ": " + headerValue(r.q(overrides[x])));
			}
		}
		// A response-content-type override is used as given after cleaning; otherwise the type
		// comes from the key's extension. Either one then goes through the active-content test.
		String content_type = r.has("response-content-type") ? headerValue(r.q("response-content-type")) : mimeType(r.key);
		// Active content is sandboxed so that it cannot run in this server's origin.
		if (activeContent(content_type)) {
			headers.add("Content-Security-Policy: sandbox");
		}
		// A folder is answered as an empty directory marker. respond is not used here, so the
		// length and the closing blank line are written directly.
		if (folder) {
			headers.add("Content-Type: application/x-directory");
			headers.add("Accept-Ranges: bytes");
			writeHead(200, headers);
			h.write_command_http("Content-Length: 0");
			h.write_command_http("");
			return;
		}
		// HEAD declares the stored size and closes the head without sending any body.
		if (r.isHead()) {
			headers.add("Content-Type: " + content_type);
			headers.add("Accept-Ranges: bytes");
			headers.add("Content-Length: " + size(item));
			writeHead(200, headers);
			h.write_command_http("");
			return;
		}
		// The GET body does not go through writeHead, so the request-id headers are added to the
		// list handed to the download handler.
		headers.add("x-amz-request-id: " + r.request_id);
		headers.add("x-amz-id-2: " + r.request_id);
		Vector ranges = new Vector();
		// Only a bytes= Range header makes h.setRange fill ranges. Otherwise ranges stays empty
		// when handed to downloadItem.
		if (r.header("RANGE").toUpperCase().indexOf("BYTES=") >= 0) {
			h.setRange(new Properties(), 0, ranges);
		}
		h.cd(path);
		h.s3_download_headers = headers;
		// responded is set before the hand-off, so if downloadItem throws, process does not write
		// a second status line into a body that may already be partly sent.
		responded = true;
		s().uiPUT("the_command", "RETR");
		// the_command is set to RETR before downloadItem receives the item's VRL, name, ranges and
		// the chosen content type.
		h.ssa.downloadItem(new VRL(item.getProperty("url")), item, item.getProperty("name"), ranges, false, content_type);
	}

	void attributes(String path) throws Exception {
		Properties item = s().uVFS.get_item(path);
		// The same folder/file rule as getObject: the type has to agree with the key's trailing
		// slash.
		if (item == null || item.getProperty("type", "").equalsIgnoreCase("DIR") != r.key.endsWith("/")) {
			error(404, "NoSuchKey", "The specified key does not exist.");
			return;
		}
		if (!canRead(path, item)) {
			error(403, "AccessDenied", "Access Denied");
			return;
		}
		List<String> headers = new ArrayList<String>();
		headers.add("Last-Modified: " + S3Xml.httpDate(modified(item)));
		S3Xml x = new S3Xml("GetObjectAttributesResponse");
		// ObjectAttributes carries the ETag without quotes, so unquote strips them (and
		// lowercases).
		x.el("ETag", unquote(etag(item))).el("StorageClass", "STANDARD").el("ObjectSize", size(item));
		respond(200, x.toString(), headers);
	}

	// ---- object creation ------------------------------------------------

	/** Object ACLs: the object has to exist; the body is read and ignored. */
	void putObjectAcl(String path) throws Exception {
		Properties item = s().uVFS.get_item(path);
		if (item == null) {
			error(404, "NoSuchKey", "The specified key does not exist.");
			return;
		}
		// The object has to exist before the body is read. The ACL body itself is read up to 256
		// KB only to drain it.
		if ((h.http_len_max > 0 || h.chunked) && readSmallBody(256 * 1024) == null) {
			return;
		}
		respond(200, null, null);
	}

	void putObject(String path) throws Exception {
		Properties item = s().uVFS.get_item(path);
		if (r.key.endsWith("/")) {
			// A key ending in "/" creates a folder and cannot carry data.
			long len = S3Body.declaredLength(h, r);
			// A declared length above zero is refused at once. A chunked body has no declared
			// length, so it is read, with data capped at 1024 bytes, before the folder is made.
			if (len != 0) {
				error(400, "InvalidRequest", "A key ending in '/' is a folder here and cannot hold data.");
				return;
			}
			// readSmallBody refuses more than 1024 bytes. A smaller body is drained and ignored.
			if ((S3Body.isAwsChunked(r) || h.chunked) && readSmallBody(1024) == null) {
				return;
			}
			// An existing folder is accepted as is, which makes a repeated folder PUT succeed.
			if (item == null) {
				String err = s().do_MKD(true, path);
				s().uVFS.reset();
				if (SessionCrush.invalidNameText(err) != null) {
					error(403, "AccessDenied", SessionCrush.invalidNameText(err));
					return;
				}
				if (!err.equals("") && s().uVFS.get_item(path) == null) {
					error(403, "AccessDenied", LOC.G(err));
					return;
				}
			} else if (!item.getProperty("type", "").equalsIgnoreCase("DIR")) {
				// A file already holding the name cannot become a folder, so the conflict gets
				// 409.
				error(409, "InvalidRequest", "A file exists with this name.");
				return;
			}
			List<String> headers = new ArrayList<String>();
			// Folders answer with the etag of empty content, the same one etag() gives
			// directories.
			headers.add("ETag: \"d41d8cd98f00b204e9800998ecf8427e\"");
			respond(200, null, headers);
			return;
		}
		// A plain key cannot overwrite a folder of the same name.
		if (item != null && item.getProperty("type", "").equalsIgnoreCase("DIR")) {
			error(409, "InvalidRequest", "A folder exists with this name.");
			return;
		}
		if (!canWrite(path)) {
			error(403, "AccessDenied", "Access Denied");
			return;
		}
		// If-None-Match matters only when the object exists, so "*" refuses overwriting any
		// existing object and lets a new key through.
		if (!r.header("IF-NONE-MATCH").equals("") && item != null && etagListMatches(r.header("IF-NONE-MATCH"), etag(item))) {
			error(412, "PreconditionFailed", "At least one of the pre-conditions you specified did not hold");
			return;
		}
		// If-Match on a missing object answers 404 NoSuchKey; on an existing object whose etag
		// does not match, it answers 412.
		if (!r.header("IF-MATCH").equals("") && (item == null || !etagListMatches(r.header("IF-MATCH"), etag(item)))) {
			error(item == null ? 404 : 412, item == null ? "NoSuchKey" : "PreconditionFailed", item == null ? "The specified key does not exist." : "At least one of the pre-conditions you specified did not hold");
			return;
		}
		String serr = unsupportedHeaders();
		if (serr != null) {
			error(501, "NotImplemented", serr);
			return;
		}
		// Missing parent folders are made before the body is read, so a path conflict is reported
		// without spooling any data.
		String perr = makeParents(path);
		if (!perr.equals("")) {
			error(409, "InvalidRequest", perr);
			return;
		}
		// The per-user size and quota limits, checked before the body is read
		// and again as the cap while it spools.
		long size_cap = 5l * 1024 * 1024 * 1024; // AWS's single-PUT maximum.
		// max_upload_size is in kilobytes, so 2048 caps the upload at 2 MiB. A value of 0 or less
		// leaves only the 5 GiB ceiling.
		long max_upload_size = s().LG("max_upload_size");
		if (max_upload_size > 0) {
			size_cap = Math.min(size_cap, max_upload_size * 1024);
		}
		// The message names the user's limit only when that limit is what set the cap.
		String too_large = max_upload_size > 0 && max_upload_size * 1024 == size_cap ? "The upload is larger than this user's maximum upload size (" + max_upload_size + "k)." : "Your proposed upload exceeds the maximum allowed size.";
		// When quota_remaining_bytes returns -12345L, no quota test is made. Otherwise the
		// declared length is checked against it before any byte is read.
		long quota = STOR_handler.quota_remaining_bytes(h.thisSession, path, path, 0);
		long declared = S3Body.declaredLength(h, r);
		if (quota != -12345L && declared > quota) {
			storeError("QuotaExceeded:" + STOR_handler.quota_exceeded_msg_http(quota));
			return;
		}
		if (declared > size_cap) {
			error(400, "EntityTooLarge", too_large);
			return;
		}
		// The spool cap is the smaller of the size cap and the remaining quota, with the quota
		// floored at 0. For example, 10 MB of quota left under a 5 GiB cap gives a 10 MB cap.
		long cap = quota != -12345L ? Math.min(size_cap, Math.max(quota, 0)) : size_cap;
		// The client is told to send its body only after every header check has passed.
		send100Continue();
		java.io.File spool = S3Uploads.newPutFile();
		try {
			S3Body body = S3Body.spool(h, r, spool, cap);
			if (!body.ok()) {
				// When the cap was lowered by the quota, overflowing it is reported as a quota
				// error, not as EntityTooLarge.
				if (body.error_code.equals("EntityTooLarge") && cap < size_cap) {
					storeError("QuotaExceeded:" + STOR_handler.quota_exceeded_msg_http(quota));
				} else if (body.error_code.equals("EntityTooLarge")) {
					error(400, "EntityTooLarge", too_large);
				} else {
					error(body.status, body.error_code, body.error_message);
				}
				return;
			}
			List<java.io.File> files = new ArrayList<java.io.File>();
			files.add(spool);
			// The client's mtime, or 0 when none was given, goes to S3Store.store. The Tick is
			// null because the response is written only after the store finishes.
			S3Store.Result st = S3Store.store(h, path, files, body.size, requestedMtime(), null);
			if (!st.ok) {
				storeError(st.error);
				return;
			}
			List<String> headers = new ArrayList<String>();
			// The ETag is the MD5 that S3Body computed over the received bytes. A checksum is
			// echoed under its lowercased algorithm name when the client sent one.
			headers.add("ETag: \"" + body.md5_hex + "\"");
			if (!body.checksum_alg.equals("")) {
				headers.add("x-amz-checksum-" + body.checksum_alg.toLowerCase() + ": " + body.checksum_b64);
			}
			respond(200, null, headers);
		} finally {
			// The spool file is removed in every outcome, including after a successful store.
			spool.delete();
		}
	}

	/** Customer-key encryption and any server-side encryption other than
	 * AES256 are refused rather than stored as if honored.
	 */
	String unsupportedHeaders() {
		// Any customer-key algorithm header refuses the request. Of the other server-side
		// encryption values, only AES256 (in any case) is accepted.
		if (r.hasHeader("X-AMZ-SERVER-SIDE-ENCRYPTION-CUSTOMER-ALGORITHM")) {
			return "Server side encryption with customer keys is not supported.";
		}
		String sse = r.header("X-AMZ-SERVER-SIDE-ENCRYPTION");
		if (!sse.equals("") && !sse.equalsIgnoreCase("AES256")) {
			return "Server side encryption with " + sse + " is not supported.";
		}
		return null;
	}

	void storeError(String err) throws Exception {
		// Store errors carry a prefix that chooses the S3 code: quota and malware give 403, an
		// unavailable scanner gives 503, and anything else is AccessDenied with the localized
		// text.
		if (err.startsWith("QuotaExceeded:")) {
			error(403, "QuotaExceeded", err.substring("QuotaExceeded:".length()));
		} else if (err.startsWith("MalwareDetected:")) {
			error(403, "MalwareDetected", err.substring("MalwareDetected:".length()));
		} else if (err.startsWith("ScannerUnavailable:")) {
			error(503, "ServiceUnavailable", err.substring("ScannerUnavailable:".length()));
		} else {
			// An empty error string gets a generic refusal text instead of an empty message.
			error(403, "AccessDenied", err.equals("") ? "The upload was refused." : LOC.G(err));
		}
	}

	/** The prefixes storeError knows, mapped to {code, message} for errors
	 * written into a streamed response.
	 */
	static String[] storeCode(String err) {
		// Used after a Streamed response has started, when the status can no longer change, so
		// only the code and the message are returned.
		String[][] prefixes = { { "QuotaExceeded:", "QuotaExceeded" }, { "MalwareDetected:", "MalwareDetected" }, { "ScannerUnavailable:", "ServiceUnavailable" } };
		for (int x = 0; x < prefixes.length; x++) {
			if (err.startsWith(prefixes[x][0])) {
				return new String[] { prefixes[x][1], err.substring(prefixes[x][0].length()) };
			}
		}
		return new String[] { "AccessDenied", LOC.G(err) };
	}

	/** One object's delete, shared by the single DELETE and multi-delete.
	 * Returns null on success or {code, message, http status}.
	 */
	String[] deleteKey(String key) throws Exception {
		String path = vfsPath(key);
		if (path == null) {
			return new String[] { "InvalidArgument", "The key contains a path segment this server cannot store.", "400" };
		}
		// create is false: a delete names an existing path and makes no new name.
		String invalid_name = s().invalidNameRefusal(path, false);
		if (invalid_name != null) {
			return new String[] { "AccessDenied", invalid_name, "403" };
		}
		Properties item = s().uVFS.get_item(path);
		if (item == null) {
			return null; // S3 deletes idempotently.
		}
		boolean dir = item.getProperty("type", "").equalsIgnoreCase("DIR");
		// When the trailing slash and the item type disagree, the key counts as already deleted.
		// So "a" never removes the folder "a/", and "a/" never removes the file "a".
		if (dir != key.endsWith("/")) {
			return null;
		}
		if (dir) {
			Vector items = new Vector();
			try {
				s().uVFS.getListing(items, path);
			} catch (Exception e) {
				Log.log("HTTP_SERVER", 1, e);
				return null; // Left in place when its contents cannot be listed.
			}
			if (items.size() > 0) {
				return null; // No recursive delete: a folder with contents stays.
			}
		}
		// Deletion goes through do_DELE, so the session's own delete checks apply. The reset below
		// drops the cached item.
		String err = s().do_DELE(false, path);
		s().uVFS.reset();
		if (SessionCrush.invalidNameText(err) != null) {
			return new String[] { "AccessDenied", SessionCrush.invalidNameText(err), "403" };
		}
		// A "not found" result counts as success, because the goal is that the object is gone.
		if (!err.equals("") && !err.equals("%DELE-not found%")) {
			return new String[] { "AccessDenied", LOC.G(err), "403" };
		}
		// Parents are pruned only after a delete that did something. The early null returns above
		// skip it.
		pruneEmptyParents(path);
		return null;
	}

	/** Optionally removes the folders a delete left empty, climbing up to the
	 * bucket base; anything non-empty, virtual or not deletable stops it.
	 */
	void pruneEmptyParents(String path) {
		if (!ServerStatus.BG("s3_delete_empty_parents")) {
			return;
		}
		String base = bucketBase(r.bucket);
		// The trailing slash is stripped so that all_but_last climbs to the parent and not to the
		// same folder.
		String dir = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		// A depth of 256 bounds the climb even if the base test below never matches.
		for (int depth = 0; depth < 256; depth++) { // Bounded; the base stop below is the real one.
			dir = Common.all_but_last(dir);
			if (!dir.endsWith("/")) {
				dir += "/";
			}
			// The climb stops at the bucket base, so the bucket folder itself is never removed.
			// For example, base "/u/b/" and path "/u/b/x/y/f" try "/u/b/x/y/" and then "/u/b/x/"
			// before stopping.
			if (dir.length() <= base.length() || !dir.startsWith(base)) {
				return;
			}
			try {
				Properties item = s().uVFS.get_item(dir);
				// Missing, non-folder or virtual items end the climb. Virtual folders are never
				// deleted here.
				if (item == null || !item.getProperty("type", "").equalsIgnoreCase("DIR") || item.getProperty("protocol", "").equalsIgnoreCase("virtual")) {
					return;
				}
				Vector items = new Vector();
				s().uVFS.getListing(items, dir);
				if (items.size() > 0) {
					return;
				}
				String err = s().do_DELE(false, dir);
				s().uVFS.reset();
				// Any delete error ends the climb quietly. The original delete has already
				// succeeded, so nothing is reported.
				if (!err.equals("")) {
					return;
				}
			} catch (Exception e) {
				Log.log("HTTP_SERVER", 2, e);
				return;
			}
			// The trailing slash is stripped again so that the next all_but_last moves one level
			// up.
			dir = dir.substring(0, dir.length() - 1);
		}
	}

	/** POST ?delete: bulk removal, the one verb that arrives as POST. */
	void deleteObjects() throws Exception {
		// The request body is limited to 2 MB; readSmallBody has written the error when it returns
		// null.
		byte[] body = readSmallBody(2 * 1024 * 1024);
		if (body == null) {
			return;
		}
		Document doc;
		try {
			doc = parseXml(body);
		} catch (Exception e) {
			error(400, "MalformedXML", "The XML you provided was not well-formed or did not validate against our published schema.");
			return;
		}
		// String.valueOf turns an absent Quiet (null) into "null", which is not "true", so quiet
		// stays false.
		boolean quiet = "true".equalsIgnoreCase(String.valueOf(childText(doc.getDocumentElement(), "Quiet")).trim());
		NodeList objects = doc.getDocumentElement().getElementsByTagName("Object");
		// More than 1000 objects are refused before any key is deleted.
		if (objects.getLength() > 1000) {
			error(400, "MalformedXML", "You have attempted to delete more than 1000 objects in one request.");
			return;
		}
		S3Xml x = new S3Xml("DeleteResult");
		for (int i = 0; i < objects.getLength(); i++) {
			Element o = (Element) objects.item(i);
			String key = childText(o, "Key");
			String version = childText(o, "VersionId");
			// An Object element without a Key is skipped and appears in neither Deleted nor Error.
			if (key == null) {
				continue;
			}
			String[] err = null;
			// A version id other than empty or "null" is refused per key, because only the "null"
			// version exists here.
			if (version != null && !version.equals("") && !version.equals("null")) {
				// No versions are kept, so only the "null" version exists.
				err = new String[] { "NoSuchVersion", "The specified version does not exist.", "404" };
			} else if (key.equals("")) {
				err = new String[] { "InvalidArgument", "An empty key cannot be deleted.", "400" };
			} else {
				// One key's exception becomes its own InternalError entry, so the remaining keys
				// are still processed.
				try {
					err = deleteKey(key);
				} catch (Exception e) {
					Log.log("HTTP_SERVER", 1, e);
					err = new String[] { "InternalError", "We encountered an internal error. Please try again.", "500" };
				}
			}
			if (err == null) {
				// Quiet mode leaves out only the Deleted entries. Errors are always listed.
				if (!quiet) {
					x.open("Deleted").el("Key", key).close();
				}
			} else {
				x.open("Error").el("Key", key).el("Code", err[0]).el("Message", err[1]).close();
			}
		}
		respond(200, x.toString(), null);
	}

	/** Resolves and authorizes a copy source: bucket exists, key names a
	 * file, the user can read it and the copy-source preconditions hold.
	 * Returns {vfs path, item}; null after the error response has been
	 * written.
	 */
	Object[] copySourceChecked() throws Exception {
		String[] src = copySource();
		if (src == null) {
			error(400, "InvalidArgument", "Copy Source must mention the source bucket and key: sourcebucket/sourcekey");
			return null;
		}
		// The source bucket is checked on its own, so a copy can read from a bucket other than the
		// request's.
		if (!bucketExists(src[0])) {
			error(404, "NoSuchBucket", "The specified bucket does not exist");
			return null;
		}
		// vfsPath is given the source bucket explicitly, so its key resolves under that bucket's
		// base.
		String src_path = vfsPath(src[0], src[1]);
		if (src_path == null) {
			error(400, "InvalidArgument", "The copy source key contains a path segment this server cannot store.");
			return null;
		}
		String invalid_name = s().invalidNameRefusal(src_path, false);
		if (invalid_name != null) {
			error(403, "AccessDenied", invalid_name);
			return null;
		}
		Properties item = s().uVFS.get_item(src_path);
		// Only files can be copied. A folder source is reported as a missing key.
		if (item == null || item.getProperty("type", "").equalsIgnoreCase("DIR")) {
			error(404, "NoSuchKey", "The specified key does not exist.");
			return null;
		}
		if (!canRead(src_path, item)) {
			error(403, "AccessDenied", "Access Denied");
			return null;
		}
		// read is false, so a matching copy-source If-None-Match gives 412 and preconditions
		// ignores If-Modified-Since. That header is checked separately below.
		int pre = preconditions(r.header("X-AMZ-COPY-SOURCE-IF-MATCH"), r.header("X-AMZ-COPY-SOURCE-IF-NONE-MATCH"), r.header("X-AMZ-COPY-SOURCE-IF-MODIFIED-SINCE"), r.header("X-AMZ-COPY-SOURCE-IF-UNMODIFIED-SINCE"), etag(item), modified(item), false);
		// Without an If-None-Match, a copy-source If-Modified-Since the source
		// does not beat fails with 412.
		if (!r.header("X-AMZ-COPY-SOURCE-IF-MODIFIED-SINCE").equals("") && r.header("X-AMZ-COPY-SOURCE-IF-NONE-MATCH").equals("")) {
			long d = S3Xml.parseHttpDate(r.header("X-AMZ-COPY-SOURCE-IF-MODIFIED-SINCE"));
			if (d >= 0 && (modified(item) / 1000) <= d / 1000) {
				pre = 412;
			}
		}
		// Any non-zero result, whether 412 or 304, fails the copy with 412.
		if (pre != 0) {
			error(412, "PreconditionFailed", "At least one of the pre-conditions you specified did not hold");
			return null;
		}
		return new Object[] { src_path, item };
	}

	/** CopyObject. A same-key copy only updates the mtime (REPLACE with a
	 * client mtime); anything else on the same key is the InvalidRequest S3
	 * returns. The "move" copy mode renames on the server. Every other copy
	 * spools the source and stores it while the response streams.
	 */
	void copyObject(String path) throws Exception {
		Object[] src = copySourceChecked();
		if (src == null) {
			return;
		}
		String src_path = (String) src[0];
		Properties src_item = (Properties) src[1];
		// The destination must be a file key. Folders are made only through a PUT with an empty
		// body.
		if (r.key.endsWith("/")) {
			error(400, "InvalidRequest", "A key ending in '/' is a folder here and cannot hold data.");
			return;
		}
		Properties dest_item = s().uVFS.get_item(path);
		if (dest_item != null && dest_item.getProperty("type", "").equalsIgnoreCase("DIR")) {
			error(409, "InvalidRequest", "A folder exists with this name.");
			return;
		}
		if (!canWrite(path)) {
			error(403, "AccessDenied", "Access Denied");
			return;
		}
		if (!r.header("IF-NONE-MATCH").equals("") && dest_item != null && etagListMatches(r.header("IF-NONE-MATCH"), etag(dest_item))) {
			error(412, "PreconditionFailed", "At least one of the pre-conditions you specified did not hold");
			return;
		}
		// REPLACE means the client's mtime headers apply. Otherwise the copy keeps the source's
		// modification time.
		boolean replace = r.header("X-AMZ-METADATA-DIRECTIVE").equalsIgnoreCase("REPLACE");
		// A copy onto the same path never spools. With REPLACE it only applies the client's time;
		// without it S3 rules make it illegal.
		if (src_path.equals(path)) {
			if (!replace) {
				error(400, "InvalidRequest", "This copy request is illegal because it is trying to copy an object to itself without changing the object's metadata, storage class, website redirect location or encryption attributes.");
				return;
			}
			long mtime = requestedMtime();
			// setMtime runs only when a client time was given. The reply then reports whatever
			// time and etag the item now has.
			if (mtime > 0) {
				setMtime(path, src_item, mtime);
			}
			Properties item = s().uVFS.get_item(path);
			S3Xml x = new S3Xml("CopyObjectResult");
			x.el("LastModified", S3Xml.isoDate(modified(item))).el("ETag", etag(item));
			respond(200, x.toString(), null);
			return;
		}
		// Missing parent folders of the destination are made before anything is moved or spooled.
		String perr = makeParents(path);
		if (!perr.equals("")) {
			error(409, "InvalidRequest", perr);
			return;
		}
		// With REPLACE and no client time this is 0, which S3Store.store receives as the mtime.
		long mtime = replace ? requestedMtime() : modified(src_item);
		// A copy-mode header of "move" renames the source onto the destination with do_RNFR and
		// then do_RNTO, so no bytes are spooled. RNTO is tried only when RNFR returns no error.
		if (r.header("X-CRUSHMFT-COPY-MODE").equalsIgnoreCase("move")) {
			String err = s().do_RNFR(src_path);
			if (err.equals("")) {
				err = s().do_RNTO(true, src_path, path);
			}
			s().uVFS.reset();
			if (SessionCrush.invalidNameText(err) != null) {
				error(403, "AccessDenied", SessionCrush.invalidNameText(err));
				return;
			}
			if (!err.equals("")) {
				error(403, "AccessDenied", LOC.G(err));
				return;
			}
			Properties item = s().uVFS.get_item(path);
			S3Xml x = new S3Xml("CopyObjectResult");
			// When the moved item cannot be read back, the current time and the empty-content etag
			// are reported.
			x.el("LastModified", S3Xml.isoDate(item == null ? System.currentTimeMillis() : modified(item))).el("ETag", item == null ? "\"d41d8cd98f00b204e9800998ecf8427e\"" : etag(item));
			respond(200, x.toString(), null);
			return;
		}
		// The source is spooled to local disk and then stored, while the
		// streamed response keeps the connection busy.
		Streamed out = new Streamed();
		// After start the status is fixed at 200, so every later failure goes through out.fail.
		out.start();
		java.io.File spool = S3Uploads.newPutFile();
		try {
			// Offset 0 with length -1 reads the whole source. uploadPartCopy passes a real range
			// through the same call.
			S3Store.Result rd = S3Store.read(h, src_path, 0, -1, spool, out);
			if (!rd.ok) {
				out.fail("InternalError", "The copy source could not be read: " + rd.error);
				return;
			}
			List<java.io.File> files = new ArrayList<java.io.File>();
			files.add(spool);
			S3Store.Result st = S3Store.store(h, path, files, rd.size, mtime, out);
			if (!st.ok) {
				out.fail(storeCode(st.error)[0], storeCode(st.error)[1]);
				return;
			}
			Properties item = s().uVFS.get_item(path);
			S3Xml x = new S3Xml("CopyObjectResult");
			// The ETag comes from the MD5 the store reports. The LastModified falls back to the
			// current time if the item cannot be read back.
			x.el("LastModified", S3Xml.isoDate(item == null ? System.currentTimeMillis() : modified(item))).el("ETag", "\"" + st.md5 + "\"");
			out.finish(x.toString());
		} finally {
			// The spool file is removed even when a failure was reported through out.fail.
			spool.delete();
		}
	}

	/** Applies a client mtime when the user may upload here and
	 * disable_mdtm_modifications (user setting first, then server) allows it.
	 */
	void setMtime(String path, Properties item, long mtime) throws Exception {
		// Without the STOR privilege on the path, the time is left alone and no error is raised.
		if (!s().check_access_privs(path, "STOR")) {
			return;
		}
		boolean disable = ServerStatus.BG("disable_mdtm_modifications");
		// A user-level setting, when present, overrides the server-wide
		// disable_mdtm_modifications.
		if (s().user.containsKey("disable_mdtm_modifications")) {
			disable = s().BG("disable_mdtm_modifications");
		}
		if (disable) {
			return;
		}
		GenericClient c = s().uVFS.getClient(item);
		try {
			// mdtm gets the path part of the item's url, not the virtual path.
			c.mdtm(new VRL(item.getProperty("url")).getPath(), mtime);
		} finally {
			// The client is released even when mdtm throws, and the cache is reset only after a
			// success.
			s().uVFS.releaseClient(c);
		}
		s().uVFS.reset();
	}

	// ---- multipart uploads ----------------------------------------------
	//
	// Parts spool server-local and are assembled into the storage target on
	// completion.

	/** Loads the upload a part, completion or abort call names for this
	 * user and path, writing the NoSuchUpload response when it does not
	 * resolve.
	 */
	Properties uploadFor(String path) throws Exception {
		String id = r.q("uploadId");
		Properties up = S3Uploads.load(id);
		// An id owned by someone else, or naming a different path, gets the same NoSuchUpload as a
		// missing id.
		if (up == null || !up.getProperty("owner", "").equals(owner()) || !up.getProperty("path", "").equals(path)) {
			error(404, "NoSuchUpload", "The specified upload does not exist. The upload ID may be invalid, or the upload may have been aborted or completed.");
			return null;
		}
		return up;
	}

	/** Checks the user's staged parts against max_upload_size and the quota.
	 * Returns {status, code, message} for the refusal, or null to proceed.
	 */
	String[] stagedRefusal(Properties up, String id) {
		// S3Uploads.staged gives this owner's totals. Index 2 is checked against max_upload_size
		// in kilobytes and index 0 against the quota of the target's folder.
		long[] st = S3Uploads.staged(owner(), id);
		long max_upload_size = s().LG("max_upload_size");
		if (max_upload_size > 0 && st[2] > max_upload_size * 1024) {
			return new String[] { "400", "EntityTooLarge", "The upload is larger than this user's maximum upload size (" + max_upload_size + "k)." };
		}
		long quota = -12345L;
		try {
			// If the quota lookup fails, quota stays at -12345L and no quota test is made.
			quota = s().get_quota(Common.all_but_last(up.getProperty("path", "/")));
		} catch (Exception e) {
			Log.log("HTTP_SERVER", 2, e);
		}
		// For example, 8 MB staged against a 5 MB quota refuses the part.
		if (quota != -12345L && st[0] > quota) {
			return new String[] { "403", "AccessDenied", "Quota exceeded: the parts of this user's open uploads need more space than the quota leaves." };
		}
		return null;
	}

	void createUpload(String path) throws Exception {
		if (r.key.endsWith("/")) {
			error(400, "InvalidRequest", "A key ending in '/' is a folder here and cannot hold data.");
			return;
		}
		Properties item = s().uVFS.get_item(path);
		if (item != null && item.getProperty("type", "").equalsIgnoreCase("DIR")) {
			error(409, "InvalidRequest", "A folder exists with this name.");
			return;
		}
		if (!canWrite(path)) {
			error(403, "AccessDenied", "Access Denied");
			return;
		}
		String serr = unsupportedHeaders();
		if (serr != null) {
			error(501, "NotImplemented", serr);
			return;
		}
		// An optional body is read and ignored.
		if ((h.http_len_max > 0 || h.chunked) && readSmallBody(64 * 1024) == null) {
			return;
		}
		// Index 1 of the owner's totals is compared with MAX_OPEN_UPLOADS before a new id is
		// issued.
		if (S3Uploads.staged(owner(), null)[1] >= MAX_OPEN_UPLOADS) {
			error(503, "SlowDown", "This user has " + MAX_OPEN_UPLOADS + " multipart uploads open; complete or abort some first.");
			return;
		}
		// owner and path are what uploadFor matches; base and key serve listUploads; mtime and the
		// checksum fields are read by completeUpload and the listings.
		String id = S3Uploads.newId();
		Properties up = new Properties();
		up.put("owner", owner());
		up.put("user_name", s().uiSG("user_name"));
		up.put("bucket", r.bucket);
		up.put("base", bucketBase(r.bucket));
		up.put("key", r.key);
		up.put("path", path);
		up.put("initiated", "" + System.currentTimeMillis());
		// The client's time is captured when the upload starts, and completeUpload later applies
		// it to the assembled object.
		up.put("mtime", "" + requestedMtime());
		// S3Checksum.normalize is applied to the algorithm header before it is stored and echoed;
		// an empty result means no checksum was requested.
		String alg = S3Checksum.normalize(r.header("X-AMZ-CHECKSUM-ALGORITHM"));
		up.put("checksum_algorithm", alg);
		up.put("checksum_type", r.header("X-AMZ-CHECKSUM-TYPE").toUpperCase());
		S3Uploads.save(id, up);
		Log.log("HTTP_SERVER", 1, "S3: multipart upload " + id + " started for " + path);
		S3Xml x = new S3Xml("InitiateMultipartUploadResult");
		x.el("Bucket", r.bucket).el("Key", r.key).el("UploadId", id);
		List<String> headers = new ArrayList<String>();
		if (!alg.equals("")) {
			headers.add("x-amz-checksum-algorithm: " + alg);
		}
		if (!r.header("X-AMZ-CHECKSUM-TYPE").equals("")) {
			headers.add("x-amz-checksum-type: " + r.header("X-AMZ-CHECKSUM-TYPE").toUpperCase());
		}
		respond(200, x.toString(), headers);
	}

	int partNumber() throws Exception {
		int n = -1;
		try {
			n = Integer.parseInt(r.q("partNumber"));
		} catch (Exception e) {
			// Not a number: refused by the range check below.
		}
		// Returns -1 after writing the error. For example, "0", "10001" and "abc" are all refused.
		if (n < 1 || n > 10000) {
			error(400, "InvalidArgument", "Part number must be an integer between 1 and 10000, inclusive");
			return -1;
		}
		return n;
	}

	void uploadPart(String path) throws Exception {
		Properties up = uploadFor(path);
		if (up == null) {
			return;
		}
		int n = partNumber();
		if (n < 0) {
			return;
		}
		String id = r.q("uploadId");
		send100Continue();
		// The random boundary in the temp name keeps two concurrent uploads of the same part
		// number from writing to one file.
		java.io.File tmp = new java.io.File(S3Uploads.dir(id), n + ".part." + com.branevik.client.Common.makeBoundary(8) + ".tmp");
		try {
			// 5368709120 bytes is 5 GiB, the same ceiling putObject starts from.
			S3Body body = S3Body.spool(h, r, tmp, 5368709120L);
			if (!body.ok()) {
				error(body.status, body.error_code, body.error_message);
				return;
			}
			// Limits are checked after the body is on disk. On a refusal, the finally block
			// removes the spooled part.
			String[] refused = stagedRefusal(up, id);
			if (refused != null) {
				error(Integer.parseInt(refused[0]), refused[1], refused[2]);
				return;
			}
			Properties info = new Properties();
			info.put("size", "" + body.size);
			info.put("md5", body.md5_hex);
			if (!body.checksum_alg.equals("")) {
				info.put("checksum_algorithm", body.checksum_alg);
				info.put("checksum", body.checksum_b64);
			}
			// The lock on the id orders this save against completeUpload and abortUpload, which
			// use the same lock.
			synchronized (S3Uploads.lock(id)) {
				if (S3Uploads.load(id) == null) { // Aborted while the body spooled.
					error(404, "NoSuchUpload", "The specified upload does not exist. The upload ID may be invalid, or the upload may have been aborted or completed.");
					return;
				}
				S3Uploads.savePart(id, n, tmp, info);
			}
			List<String> headers = new ArrayList<String>();
			headers.add("ETag: \"" + body.md5_hex + "\"");
			if (!body.checksum_alg.equals("")) {
				headers.add("x-amz-checksum-" + body.checksum_alg.toLowerCase() + ": " + body.checksum_b64);
			}
			respond(200, null, headers);
		} finally {
			// tmp is deleted in every outcome, whether or not savePart ran.
			tmp.delete();
		}
	}

	/** UploadPartCopy: the part is built server-side from an existing
	 * object's bytes, optionally a range, while the response streams.
	 */
	void uploadPartCopy(String path) throws Exception {
		Properties up = uploadFor(path);
		if (up == null) {
			return;
		}
		int n = partNumber();
		if (n < 0) {
			return;
		}
		Object[] src = copySourceChecked();
		if (src == null) {
			return;
		}
		String src_path = (String) src[0];
		Properties src_item = (Properties) src[1];
		long start = 0;
		long len = -1;
		// For example, "bytes=0-99" on a 500-byte source gives start 0 and len 100.
		// "bytes=100-99", a negative start or an end at or past the size is refused.
		String range = r.header("X-AMZ-COPY-SOURCE-RANGE");
		if (!range.equals("")) {
			try {
				String v = range.substring(range.indexOf('=') + 1).trim();
				start = Long.parseLong(v.substring(0, v.indexOf('-')).trim());
				long end = Long.parseLong(v.substring(v.indexOf('-') + 1).trim());
				len = end - start + 1;
				if (start < 0 || len <= 0 || end >= size(src_item)) {
					throw new Exception("range");
				}
			} catch (Exception e) {
				error(400, "InvalidArgument", "The x-amz-copy-source-range value must be of the form bytes=first-last where first and last are the zero-based offsets of the first and last bytes to copy");
				return;
			}
		}
		String id = r.q("uploadId");
		Streamed out = new Streamed();
		out.start();
		// The lock is not held while the source is read, so the upload is checked again under the
		// lock before the part is saved.
		java.io.File tmp = new java.io.File(S3Uploads.dir(id), n + ".part." + com.branevik.client.Common.makeBoundary(8) + ".tmp");
		try {
			// start and len limit the read to the requested range. Without a range, len stays -1
			// and the whole source is read.
			S3Store.Result rd = S3Store.read(h, src_path, start, len, tmp, out);
			if (!rd.ok) {
				out.fail("InternalError", "The copy source could not be read: " + rd.error);
				return;
			}
			// The part's MD5 comes from reading the spooled file back. It becomes the part ETag
			// that completeUpload compares against.
			S3Checksum md5 = S3Checksum.create("MD5");
			java.io.InputStream in = new java.io.FileInputStream(tmp);
			try {
				byte[] b = new byte[262144];
				int c;
				while ((c = in.read(b)) >= 0) {
					md5.update(b, 0, c);
				}
			} finally {
				in.close();
			}
			// A refusal from the staged limits is written into the streamed body, because the 200
			// has already gone out.
			String[] refused = stagedRefusal(up, id);
			if (refused != null) {
				out.fail(refused[1], refused[2]);
				return;
			}
			Properties info = new Properties();
			info.put("size", "" + rd.size);
			// Copied parts store no checksum fields, so completeUpload omits the composite
			// checksum for an upload that includes one.
			info.put("md5", S3Checksum.hex(md5.digest()));
			synchronized (S3Uploads.lock(id)) {
				if (S3Uploads.load(id) == null) {
					out.fail("NoSuchUpload", "The specified upload does not exist.");
					return;
				}
				S3Uploads.savePart(id, n, tmp, info);
			}
			S3Xml x = new S3Xml("CopyPartResult");
			x.el("LastModified", S3Xml.isoDate(System.currentTimeMillis())).el("ETag", "\"" + info.getProperty("md5") + "\"");
			out.finish(x.toString());
		} finally {
			tmp.delete();
		}
	}

	void completeUpload(String path) throws Exception {
		Properties up = uploadFor(path);
		if (up == null) {
			return;
		}
		String id = r.q("uploadId");
		// The part list may be up to 4 MB. readSmallBody has written the error when it returns
		// null.
		byte[] body = readSmallBody(4 * 1024 * 1024);
		if (body == null) {
			return;
		}
		Document doc;
		try {
			doc = parseXml(body);
		} catch (Exception e) {
			error(400, "MalformedXML", "The XML you provided was not well-formed or did not validate against our published schema.");
			return;
		}
		// Part elements are collected at any depth under the root. An empty list is refused before
		// the lock is taken.
		NodeList listed = doc.getDocumentElement().getElementsByTagName("Part");
		if (listed.getLength() == 0) {
			error(400, "MalformedXML", "You must specify at least one part");
			return;
		}
		// Assembly holds the upload's lock from start to end, so no part can be saved or the
		// upload aborted while the parts are combined.
		synchronized (S3Uploads.lock(id)) {
			if (S3Uploads.load(id) == null) {
				error(404, "NoSuchUpload", "The specified upload does not exist. The upload ID may be invalid, or the upload may have been aborted or completed.");
				return;
			}
			List<Properties> have = S3Uploads.parts(id);
			HashMap<Integer, Properties> by_number = new HashMap<Integer, Properties>();
			for (Properties p : have) {
				// Stored parts are indexed by number, so the listed parts can be looked up in any
				// order.
				by_number.put(Integer.valueOf(p.getProperty("part_number")), p);
			}
			List<java.io.File> files = new ArrayList<java.io.File>();
			List<Properties> used = new ArrayList<Properties>();
			int last = 0;
			long total = 0;
			java.io.ByteArrayOutputStream md5s = new java.io.ByteArrayOutputStream();
			// An unset or non-numeric s3_min_part_size leaves min_part at 0, which means no
			// minimum.
			long min_part = 0;
			try {
				min_part = Long.parseLong(ServerStatus.SG("s3_min_part_size").trim());
			} catch (Exception e) {
				// Unset: no minimum part size.
			}
			for (int i = 0; i < listed.getLength(); i++) {
				Element pe = (Element) listed.item(i);
				int n;
				try {
					n = Integer.parseInt(String.valueOf(childText(pe, "PartNumber")).trim());
				} catch (Exception e) {
					error(400, "MalformedXML", "A part has no valid PartNumber.");
					return;
				}
				// Numbers must rise strictly, so a repeated number fails too. For example, 1, 3, 2
				// fails at 2.
				if (n <= last) {
					error(400, "InvalidPartOrder", "The list of parts was not in ascending order. Parts must be ordered by part number.");
					return;
				}
				last = n;
				Properties p = by_number.get(Integer.valueOf(n));
				String want = childText(pe, "ETag");
				// The ETag in the request is optional. When present, it is unquoted and lowercased
				// before it is compared with the stored MD5.
				if (p == null || (want != null && !unquote(want).equals(p.getProperty("md5", "")))) {
					error(400, "InvalidPart", "One or more of the specified parts could not be found. The part may not have been uploaded, or the specified entity tag may not match the part's entity tag.");
					return;
				}
				long sz = Long.parseLong(p.getProperty("size", "0"));
				// The last listed part is exempt from the minimum size.
				if (min_part > 0 && i < listed.getLength() - 1 && sz < min_part) {
					error(400, "EntityTooSmall", "Your proposed upload is smaller than the minimum allowed object size.");
					return;
				}
				total += sz;
				// The raw MD5 bytes of each part are concatenated for the composite etag.
				md5s.write(S3Checksum.unhex(p.getProperty("md5")));
				files.add(S3Uploads.partFile(id, n));
				used.add(p);
			}
			Properties item = s().uVFS.get_item(path);
			// If-None-Match is checked only after the part list is valid, and only against an
			// existing object.
			if (!r.header("IF-NONE-MATCH").equals("") && item != null && etagListMatches(r.header("IF-NONE-MATCH"), etag(item))) {
				error(412, "PreconditionFailed", "At least one of the pre-conditions you specified did not hold");
				return;
			}
			if (item != null && item.getProperty("type", "").equalsIgnoreCase("DIR")) {
				error(409, "InvalidRequest", "A folder exists with this name.");
				return;
			}
			String perr = makeParents(path);
			if (!perr.equals("")) {
				error(409, "InvalidRequest", perr);
				return;
			}
			// Assembling the parts can take long, so the response streams.
			Streamed out = new Streamed();
			out.start();
			long mtime = 0;
			try {
				// A missing or bad stored mtime leaves 0, the same value putObject passes when no
				// client time is given.
				mtime = Long.parseLong(up.getProperty("mtime", "0"));
			} catch (Exception e) {
				// No client-supplied time.
			}
			S3Store.Result st = S3Store.store(h, path, files, total, mtime, out);
			if (!st.ok) {
				out.fail(storeCode(st.error)[0], storeCode(st.error)[1]);
				return;
			}
			// Composite etag: MD5 of the concatenated part MD5 binaries plus
			// the part count, as S3 computes it.
			String etag = S3Checksum.hex(Fips.md5().digest(md5s.toByteArray())) + "-" + used.size();
			// For example, two parts give the hex MD5 of their 32 concatenated digest bytes
			// followed by "-2".
			S3Xml x = new S3Xml("CompleteMultipartUploadResult");
			String scheme = h.server_item != null && h.server_item.getProperty("serverType", "").equalsIgnoreCase("HTTPS") ? "https" : "http";
			// Path-style requests put the encoded bucket into the Location path. Virtual-host
			// requests leave it out, because the host already names the bucket.
			x.el("Location", scheme + "://" + r.header("HOST") + "/" + (r.virtual_host ? "" : S3Request.awsEncode(r.bucket, false) + "/") + S3Request.awsEncode(r.key, true));
			x.el("Bucket", r.bucket).el("Key", r.key).el("ETag", "\"" + etag + "\"");
			String alg = up.getProperty("checksum_algorithm", "");
			// A composite checksum is built only when an algorithm was chosen, the type is not
			// FULL_OBJECT, and every used part carries that algorithm. Each part's decoded
			// checksum feeds one new checksum, which is reported with "-" and the part count.
			if (!alg.equals("") && !up.getProperty("checksum_type", "").equals("FULL_OBJECT")) {
				S3Checksum comp = S3Checksum.create(alg);
				boolean all = true;
				for (Properties p : used) {
					if (!p.getProperty("checksum_algorithm", "").equals(alg)) {
						all = false;
						break;
					}
					byte[] b = java.util.Base64.getDecoder().decode(p.getProperty("checksum"));
					comp.update(b, 0, b.length);
				}
				if (all) { // Mixed-algorithm uploads carry no verifiable composite.
					x.el(S3Checksum.xmlName(alg), comp.base64() + "-" + used.size());
					x.el("ChecksumType", "COMPOSITE");
				}
			}
			// The record is deleted under the lock once the store has succeeded, so a retry of
			// completion gets NoSuchUpload.
			S3Uploads.delete(id);
			Log.log("HTTP_SERVER", 1, "S3: multipart upload " + id + " completed: " + path + " (" + used.size() + " parts, " + total + " bytes)");
			out.finish(x.toString());
		}
	}

	void abortUpload(String path) throws Exception {
		Properties up = uploadFor(path);
		if (up == null) {
			return;
		}
		String id = r.q("uploadId");
		// Deleting under the lock waits for any part save or completion that holds it.
		synchronized (S3Uploads.lock(id)) {
			S3Uploads.delete(id);
		}
		Log.log("HTTP_SERVER", 1, "S3: multipart upload " + id + " aborted: " + path);
		okEmpty(204);
	}

	void listParts(String path) throws Exception {
		Properties up = uploadFor(path);
		if (up == null) {
			return;
		}
		String id = r.q("uploadId");
		// The default marker 0 lists from the first part. max-parts is clamped to 0..1000, and a
		// non-integer is refused.
		int marker = 0;
		int max = 1000;
		try {
			if (r.has("part-number-marker")) {
				marker = Integer.parseInt(r.q("part-number-marker"));
			}
			if (r.has("max-parts")) {
				max = Math.max(0, Math.min(1000, Integer.parseInt(r.q("max-parts"))));
			}
		} catch (Exception e) {
			error(400, "InvalidArgument", "part-number-marker and max-parts must be integers.");
			return;
		}
		List<Properties> parts = S3Uploads.parts(id);
		S3Xml x = new S3Xml("ListPartsResult");
		x.el("Bucket", r.bucket).el("Key", r.key).el("UploadId", id);
		ownerXml(x, "Initiator");
		ownerXml(x, "Owner");
		x.el("StorageClass", "STANDARD").el("PartNumberMarker", marker);
		List<Properties> page = new ArrayList<Properties>();
		boolean truncated = false;
		for (Properties p : parts) {
			// Parts at or below the marker are skipped. Finding a part beyond a full page sets
			// truncated.
			if (Integer.parseInt(p.getProperty("part_number")) <= marker) {
				continue;
			}
			if (page.size() >= max) {
				truncated = true;
				break;
			}
			page.add(p);
		}
		// The next marker is the last part number on this page, so the next request starts right
		// after it.
		if (truncated && page.size() > 0) {
			x.el("NextPartNumberMarker", page.get(page.size() - 1).getProperty("part_number"));
		}
		x.el("MaxParts", max).el("IsTruncated", truncated);
		String alg = up.getProperty("checksum_algorithm", "");
		if (!alg.equals("")) {
			x.el("ChecksumAlgorithm", alg);
		}
		for (Properties p : page) {
			x.open("Part").el("PartNumber", p.getProperty("part_number")).el("LastModified", S3Xml.isoDate(Long.parseLong(p.getProperty("last_modified", "0")))).el("ETag", "\"" + p.getProperty("md5") + "\"").el("Size", p.getProperty("size"));
			if (!p.getProperty("checksum_algorithm", "").equals("")) {
				x.el(S3Checksum.xmlName(p.getProperty("checksum_algorithm")), p.getProperty("checksum"));
			}
			x.close();
		}
		respond(200, x.toString(), null);
	}

	/** ListMultipartUploads: open uploads under the bucket whose key starts
	 * with the prefix, delimiter-collapsed like a key listing, paged by the
	 * composite key+uploadId marker and capped by max-uploads.
	 */
	void listUploads() throws Exception {
		String prefix = r.q("prefix");
		String delimiter = r.q("delimiter");
		String key_marker = r.q("key-marker");
		String id_marker = r.q("upload-id-marker");
		int max = 1000;
		try {
			if (r.has("max-uploads")) {
				max = Math.max(0, Math.min(1000, Integer.parseInt(r.q("max-uploads"))));
			}
		} catch (Exception e) {
			error(400, "InvalidArgument", "max-uploads must be an integer.");
			return;
		}
		String base = bucketBase(r.bucket);
		List<Properties> mine = new ArrayList<Properties>();
		// Only uploads of this owner under this bucket's base, with keys that start with the
		// prefix, are kept. An empty prefix keeps them all.
		for (String id : S3Uploads.ids()) {
			Properties up = S3Uploads.load(id);
			if (up == null || !up.getProperty("owner", "").equals(owner()) || !up.getProperty("base", "").equals(base)) {
				continue;
			}
			String key = up.getProperty("key", "");
			if (!key.startsWith(prefix)) {
				continue;
			}
			// The id is written into the loaded record so the sort and the page can read it.
			up.put("upload_id", id);
			mine.add(up);
		}
		// Uploads are ordered by key, and uploads of the same key by initiation time.
		mine.sort((a, b) -> {
			int c = S3Listing.compareKeys(a.getProperty("key"), b.getProperty("key"));
			if (c != 0) {
				return c;
			}
			return Long.compare(Long.parseLong(a.getProperty("initiated", "0")), Long.parseLong(b.getProperty("initiated", "0")));
		});
		S3Xml x = new S3Xml("ListMultipartUploadsResult");
		x.el("Bucket", r.bucket).el("KeyMarker", key_marker).el("UploadIdMarker", id_marker);
		StringBuilder body = new StringBuilder();
		List<String> prefixes = new ArrayList<String>();
		int count = 0;
		boolean truncated = false;
		String next_key = "";
		String next_id = "";
		// With no key marker the page starts at the first upload.
		boolean past_marker = key_marker.equals("");
		for (Properties up : mine) {
			String key = up.getProperty("key");
			String id = up.getProperty("upload_id");
			if (!past_marker) {
				int c = S3Listing.compareKeys(key, key_marker);
				// A key marker alone skips every upload of that key. With an upload-id marker too,
				// only ids after it on that key are kept, compared as strings.
				if (c < 0 || (c == 0 && (id_marker.equals("") || id.compareTo(id_marker) <= 0))) {
					continue;
				}
				// A marker that is a common prefix also skips the keys collapsed under it.
				int dm = delimiter.equals("") ? -1 : key.indexOf(delimiter, prefix.length());
				// For example, with delimiter "/" and marker "a/", keys such as "a/x" and "a/y"
				// are skipped as well.
				if (dm >= 0 && key.substring(0, dm + delimiter.length()).equals(key_marker)) {
					continue;
				}
				past_marker = true;
			}
			if (!delimiter.equals("")) {
				// The delimiter is searched for only after the prefix. For example, prefix "a/",
				// delimiter "/" and key "a/b/c" collapse to "a/b/".
				int d = key.indexOf(delimiter, prefix.length());
				if (d >= 0) {
					String cp = key.substring(0, d + delimiter.length());
					// Each common prefix counts once toward max, however many uploads it hides.
					if (prefixes.contains(cp)) {
						continue;
					}
					// Hitting max on a new prefix sets truncated, so the next page can start from
					// that prefix.
					if (count >= max) {
						truncated = true;
						break;
					}
					prefixes.add(cp);
					count++;
					next_key = cp;
					// A page that ends on a common prefix gives an empty NextUploadIdMarker.
					next_id = "";
					continue;
				}
			}
			if (count >= max) {
				truncated = true;
				break;
			}
			// The builder is emptied so it produces only the Upload fragment, which is then
			// appended to body.
			S3Xml u = new S3Xml("x", true);
			u.sb.setLength(0);
			u.stack.clear();
			u.open("Upload").el("Key", key).el("UploadId", id);
			ownerXml(u, "Initiator");
			ownerXml(u, "Owner");
			u.el("StorageClass", "STANDARD").el("Initiated", S3Xml.isoDate(Long.parseLong(up.getProperty("initiated", "0"))));
			if (!up.getProperty("checksum_algorithm", "").equals("")) {
				u.el("ChecksumAlgorithm", up.getProperty("checksum_algorithm"));
			}
			u.close();
			body.append(u.sb);
			count++;
			next_key = key;
			next_id = id;
		}
		// The next markers are the last prefix or upload written, and are sent only when the page
		// is truncated.
		if (truncated) {
			x.el("NextKeyMarker", next_key).el("NextUploadIdMarker", next_id);
		}
		x.el("MaxUploads", max).el("IsTruncated", truncated);
		if (!prefix.equals("")) {
			x.el("Prefix", prefix);
		}
		if (!delimiter.equals("")) {
			x.el("Delimiter", delimiter);
		}
		// The upload entries are appended raw after the header elements, followed by the common
		// prefixes.
		x.sb.append(body);
		for (String cp : prefixes) {
			x.open("CommonPrefixes").el("Prefix", cp).close();
		}
		respond(200, x.toString(), null);
	}

	// ---- listings -------------------------------------------------------

	void list(int version) throws Exception {
		String base = bucketBase(r.bucket);
		// A listing needs the LIST privilege on the bucket base. Read checks on single keys do not
		// apply here.
		if (!s().check_access_privs(base, "LIST")) {
			error(403, "AccessDenied", "Access Denied");
			return;
		}
		String prefix = r.q("prefix");
		String delimiter = r.q("delimiter");
		boolean url_encode = r.q("encoding-type").equalsIgnoreCase("url");
		int max = 1000;
		try {
			if (r.has("max-keys")) {
				// max-keys is clamped to 0..1000, and a non-integer is refused.
				max = Math.max(0, Math.min(1000, Integer.parseInt(r.q("max-keys").trim())));
			}
		} catch (Exception e) {
			error(400, "InvalidArgument", "max-keys must be an integer.");
			return;
		}
		String after;
		if (version == 2) {
			after = r.q("start-after");
			if (r.has("continuation-token")) {
				try {
					// The token is the base64url of the last key, in the same encoding as
					// NextContinuationToken below. When present, it overrides start-after.
					after = new String(java.util.Base64.getUrlDecoder().decode(r.q("continuation-token")), "UTF8");
				} catch (Exception e) {
					error(400, "InvalidArgument", "The continuation token provided is incorrect");
					return;
				}
			}
		} else if (version == 3) {
			after = r.q("key-marker");
		} else {
			after = r.q("marker");
		}
		// Over-long values are refused before the listing walks any folder.
		if (prefix.length() > 1024 || delimiter.length() > 1024 || after.length() > 4096) {
			error(400, "InvalidArgument", "The prefix, delimiter or marker is too long.");
			return;
		}
		// The prefix up to its last '/' goes through vfsPath. For example, "a/../b" checks "a/../"
		// and is refused. A prefix without '/' checks the empty key.
		if (vfsPath(prefix.indexOf('/') >= 0 ? prefix.substring(0, prefix.lastIndexOf('/') + 1) : "") == null) {
			error(400, "InvalidArgument", "The prefix contains a path segment this server cannot store.");
			return;
		}
		S3Listing listing = new S3Listing(s(), base, prefix, delimiter, after, max);
		listing.run();
		List<S3Listing.Entry> entries = listing.entries;
		// The listing is truncated when S3Listing returns more than max entries; the page then
		// keeps the first max.
		boolean truncated = entries.size() > max;
		if (truncated) {
			entries = entries.subList(0, max);
		}
		// The next page starts after the last key of this one.
		String last = entries.size() == 0 ? "" : entries.get(entries.size() - 1).key;
		// Version 3 is ListObjectVersions, which uses its own root element and Version entries.
		S3Xml x = new S3Xml(version == 3 ? "ListVersionsResult" : "ListBucketResult");
		x.el("Name", r.bucket).el("Prefix", url_encode ? S3Request.awsEncode(prefix, true) : prefix);
		if (version == 1) {
			x.el("Marker", url_encode ? S3Request.awsEncode(after, true) : after);
		}
		if (version == 3) {
			x.el("KeyMarker", url_encode ? S3Request.awsEncode(after, true) : after)
			 .el("VersionIdMarker", "");
		}
		if (version == 2) {
			if (r.has("continuation-token")) {
				x.el("ContinuationToken", r.q("continuation-token"));
			}
			if (r.has("start-after")) {
				x.el("StartAfter", url_encode ? S3Request.awsEncode(r.q("start-after"), true) : r.q("start-after"));
			}
			x.el("KeyCount", entries.size());
		}
		x.el("MaxKeys", max);
		if (!delimiter.equals("")) {
			x.el("Delimiter", url_encode ? S3Request.awsEncode(delimiter, true) : delimiter);
		}
		if (url_encode) {
			x.el("EncodingType", "url");
		}
		x.el("IsTruncated", truncated);
		if (truncated) {
			if (version == 1) {
				x.el("NextMarker", url_encode ? S3Request.awsEncode(last, true) : last);
			}
			if (version == 2) {
				// For example, a last key of "a/b" gives the token "YS9i". The decoder above reads
				// the token back without padding.
				x.el("NextContinuationToken", java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(last.getBytes("UTF8")));
			}
			if (version == 3) {
				x.el("NextKeyMarker", url_encode ? S3Request.awsEncode(last, true) : last)
				 .el("NextVersionIdMarker", "null");
			}
		}
		// ListObjectsV2 lists owners only when fetch-owner asks for them.
		boolean owner = version != 2 || r.q("fetch-owner").equalsIgnoreCase("true");
		// With encoding-type=url, a key is encoded before the XML check, so names with control
		// characters can still be listed that way.
		for (S3Listing.Entry e : entries) {
			String key = url_encode ? S3Request.awsEncode(e.key, true) : e.key;
			if (!S3Xml.isXmlSafe(key)) { // Keys XML cannot carry are left out and logged.
				Log.log("HTTP_SERVER", 1, "S3: listing entry left out, its name has a character XML cannot carry (list with encoding-type=url): " + S3Xml.escape(e.key));
				continue;
			}
			// A prefix entry stands for collapsed keys and carries no size, etag or owner.
			if (e.prefix) {
				x.open("CommonPrefixes").el("Prefix", key).close();
				continue;
			}
			x.open(version == 3 ? "Version" : "Contents").el("Key", key);
			if (version == 3) {
				// No versions are kept: every listed object is the latest, with
				// the "null" version id S3 gives unversioned objects.
				x.el("VersionId", "null").el("IsLatest", true);
			}
			// The ETag and times come from S3Listing.Entry, and every object is reported as
			// STANDARD storage.
			x.el("LastModified", S3Xml.isoDate(e.modified)).el("ETag", e.etag)
			 .el("Size", e.size).el("StorageClass", "STANDARD");
			if (owner) {
				ownerXml(x, "Owner");
			}
			x.close();
		}
		respond(200, x.toString(), null);
	}
}
