package branevik.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// The check of an S3 request's AWS Signature Version 4 (AWS4-HMAC-SHA256), in
// its Authorization header or in the query of a presigned URL. The access key
// is user~password, and the password is the secret key the request is signed
// with; ServerSessionHTTP then logs the user in with that name and password.
public class S3Auth {
	public static class Result {
		public boolean present = false;
		public boolean ok = false;
		public int error_status = 403;
		public String error_code = "";
		public String error_message = "";
		public String user = "";
		public String pass = "";
		// What the signatures of an aws-chunked body are chained from.
		byte[] signing_key = null;
		String amz_date = "";
		String scope = "";
		String signature = "";

		Result refuse(int status, String code, String message) {
			error_status = status;
			error_code = code;
			error_message = message;
			return this;
		}
	}

	static final long MAX_SKEW_MS = 15 * 60 * 1000L;

	// Whether the request is signed for S3, in its header or its query.
	public static boolean signed(Properties headerLookup, String query) {
		return headerLookup.getProperty("AUTHORIZATION", "").startsWith("AWS4-HMAC-SHA256 ") || query.indexOf("X-Amz-Algorithm=") >= 0;
	}

	public static Result check(S3Request r) {
		Result a = new Result();
		a.present = true;
		try {
			boolean presigned = !r.header("AUTHORIZATION").startsWith("AWS4-HMAC-SHA256 ");
			String credential, signed_headers, signature, payload;
			if (presigned) {
				if (!r.q("X-Amz-Algorithm").equals("AWS4-HMAC-SHA256")) {
					return a.refuse(400, "AuthorizationQueryParametersError", "X-Amz-Algorithm only supports \"AWS4-HMAC-SHA256\"");
				}
				credential = r.q("X-Amz-Credential");
				signed_headers = r.q("X-Amz-SignedHeaders");
				signature = r.q("X-Amz-Signature");
				a.amz_date = r.q("X-Amz-Date");
				payload = "UNSIGNED-PAYLOAD";
			} else {
				String auth = r.header("AUTHORIZATION");
				credential = param(auth, "Credential");
				signed_headers = param(auth, "SignedHeaders");
				signature = param(auth, "Signature");
				a.amz_date = r.header("X-AMZ-DATE");
				payload = r.header("X-AMZ-CONTENT-SHA256");
				if (payload.equals("")) {
					return a.refuse(400, "InvalidRequest", "Missing required header for this request: x-amz-content-sha256");
				}
			}
			// The scope is the last four parts of the credential, so a password may hold a '/'.
			// For example, "bob~pw/20240101/us-east-1/s3/aws4_request" is bob with password pw.
			int end = credential.length();
			for (int x = 0; x < 4 && end > 0; x++) {
				end = credential.lastIndexOf('/', end - 1);
			}
			if (end <= 0 || signature.equals("") || signed_headers.equals("") || !a.amz_date.matches("\\d{8}T\\d{6}Z")) {
				return a.refuse(400, "AuthorizationHeaderMalformed", "The authorization header is malformed; it needs Credential, SignedHeaders, Signature and X-Amz-Date.");
			}
			String access_key = credential.substring(0, end);
			a.scope = credential.substring(end + 1);
			String[] scope = a.scope.split("/");
			if (scope.length != 4 || !scope[0].equals(a.amz_date.substring(0, 8)) || !scope[3].equals("aws4_request")) {
				return a.refuse(400, "AuthorizationHeaderMalformed", "The authorization header is malformed; the credential scope " + a.scope + " does not match the request's date.");
			}
			a.user = access_key.indexOf('~') < 0 ? access_key : access_key.substring(0, access_key.indexOf('~'));
			a.pass = access_key.indexOf('~') < 0 ? "" : access_key.substring(access_key.indexOf('~') + 1);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			long when = sdf.parse(a.amz_date).getTime();
			if (presigned && System.currentTimeMillis() > when + 1000L * Long.parseLong(r.q("X-Amz-Expires", "0").trim())) {
				return a.refuse(403, "AccessDenied", "Request has expired");
			}
			if (!presigned && Math.abs(System.currentTimeMillis() - when) > MAX_SKEW_MS) {
				return a.refuse(403, "RequestTimeTooSkewed", "The difference between the request time and the current time is too large.");
			}

			StringBuilder cr = new StringBuilder();
			cr.append(r.method).append("\n");
			cr.append(S3Request.awsEncode(S3Request.decode(r.raw_path, false), true)).append("\n");
			// The query's names and values, each decoded and encoded again, sorted by name then
			// value; a presigned URL's own signature is left out.
			List<String[]> query = new ArrayList<String[]>();
			for (String[] p : r.raw_query_pairs) {
				String n = S3Request.decode(p[0], true);
				if (!(presigned && n.equals("X-Amz-Signature"))) {
					query.add(new String[] { S3Request.awsEncode(n, false), S3Request.awsEncode(S3Request.decode(p[1], true), false) });
				}
			}
			query.sort((x, y) -> x[0].equals(y[0]) ? x[1].compareTo(y[1]) : x[0].compareTo(y[0]));
			for (int x = 0; x < query.size(); x++) {
				cr.append(x == 0 ? "" : "&").append(query.get(x)[0]).append("=").append(query.get(x)[1]);
			}
			cr.append("\n");
			String[] names = signed_headers.toLowerCase().split(";");
			for (int x = 0; x < names.length; x++) {
				cr.append(names[x]).append(":").append(r.header(names[x]).replaceAll("\\s+", " ")).append("\n");
			}
			cr.append("\n").append(signed_headers.toLowerCase()).append("\n").append(payload);

			byte[] key = hmac(("AWS4" + a.pass).getBytes(StandardCharsets.UTF_8), scope[0]);
			for (int x = 1; x < 4; x++) {
				key = hmac(key, scope[x]);
			}
			String expected = S3Checksum.hex(hmac(key, "AWS4-HMAC-SHA256\n" + a.amz_date + "\n" + a.scope + "\n" + sha256(cr.toString())));
			if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), signature.toLowerCase().getBytes(StandardCharsets.UTF_8))) {
				return a.refuse(403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided. Check your key and signing method.");
			}
			a.signing_key = key;
			a.signature = signature.toLowerCase();
			a.ok = true;
		} catch (Exception e) {
			a.refuse(400, "AuthorizationHeaderMalformed", "The authorization could not be read: " + e.getMessage());
		}
		return a;
	}

	// A name=value of the Authorization header, "" when it has none.
	static String param(String auth, String name) {
		String[] parts = auth.substring(auth.indexOf(' ') + 1).split(",");
		for (int x = 0; x < parts.length; x++) {
			if (parts[x].trim().startsWith(name + "=")) {
				return parts[x].trim().substring(name.length() + 1);
			}
		}
		return "";
	}

	static byte[] hmac(byte[] key, String s) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(s.getBytes(StandardCharsets.UTF_8));
	}

	static String sha256(String s) throws Exception {
		return S3Checksum.hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
	}
}
