/*
 * Probes the cloud metadata services in turn and returns the first JSON identity document it gets,
 * tagged with its provider. The order is AWS (a token request, then the identity document), then
 * Azure on the same base url, then Google. Every request goes through get, which turns any failure
 * or non-200 answer into null, so the next provider is tried.
 */
package com.branevik.security.auth;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * What the cloud says of the virtual machine the server runs on, asked
 * of the cloud's metadata service: AWS (IMDSv2) and Azure at the address
 * crushmft.ec2_metadata_url names, Google at crushmft.gcp_metadata_url.
 */
public class SecurityTokenService {

    /**
     * Milliseconds, applied separately to the connect and to the read of each request, so a
     * machine with no metadata service answers quickly.
     */
    static final int TIMEOUT = 1500;

    /** The identity as JSON ({"provider":..., "identity":...}), or a sentence saying none was detected. */
    public static String detectCloudVmIdentity() {
        String aws = base("crushmft.ec2_metadata_url", "http://169.254.169.254/");
        String gcp = base("crushmft.gcp_metadata_url", "http://metadata.google.internal/");
        // The token is requested with a 60-second lifetime and then sent as a header on the
        // document request; without a token, the AWS document is not asked for.
        String token = get("PUT", aws + "latest/api/token", "X-aws-ec2-metadata-token-ttl-seconds", "60");
        String doc = token == null ? null : get("GET", aws + "latest/dynamic/instance-identity/document", "X-aws-ec2-metadata-token", token.trim());
        // Only an answer that starts with "{" counts, so a non-JSON page from some other service
        // is passed over. The trimmed document is embedded as it is.
        if (doc != null && doc.trim().startsWith("{")) return "{\"provider\":\"aws\",\"identity\":" + doc.trim() + "}";
        doc = get("GET", aws + "metadata/instance/compute?api-version=2021-02-01", "Metadata", "true");
        if (doc != null && doc.trim().startsWith("{")) return "{\"provider\":\"azure\",\"identity\":" + doc.trim() + "}";
        doc = get("GET", gcp + "computeMetadata/v1/instance/?recursive=true", "Metadata-Flavor", "Google");
        if (doc != null && doc.trim().startsWith("{")) return "{\"provider\":\"gcp\",\"identity\":" + doc.trim() + "}";
        return "No cloud VM identity detected: no cloud metadata service answered.";
    }

    static String base(String property, String def) {
        String s = System.getProperty(property, def);
        return s.endsWith("/") ? s : s + "/";
    }

    /** The answer's text on a 200, else null. */
    static String get(String method, String url, String header, String value) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(TIMEOUT);
            c.setReadTimeout(TIMEOUT);
            // Redirects are not followed, so only a direct 200 from the named address is accepted.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty(header, value);
            if (c.getResponseCode() != 200) return null;
            // Reading stops at end of stream or once the buffer holds 1 MiB or more, which caps
            // the text near that size.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] b = new byte[8192];
                int n;
                while ((n = in.read(b)) >= 0 && out.size() < 1024 * 1024) out.write(b, 0, n);
            }
            return out.toString("UTF8");
        } catch (Exception e) {
            return null;
        }
    }
}
