package branevik.handlers;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.webauthn4j.WebAuthnManager;
import com.webauthn4j.converter.util.ObjectConverter;
import com.webauthn4j.credential.CredentialRecordImpl;
import com.webauthn4j.data.AuthenticationData;
import com.webauthn4j.data.AuthenticationParameters;
import com.webauthn4j.data.AuthenticationRequest;
import com.webauthn4j.data.PublicKeyCredentialParameters;
import com.webauthn4j.data.PublicKeyCredentialType;
import com.webauthn4j.data.RegistrationData;
import com.webauthn4j.data.RegistrationParameters;
import com.webauthn4j.data.RegistrationRequest;
import com.webauthn4j.data.attestation.authenticator.AAGUID;
import com.webauthn4j.data.attestation.authenticator.AttestedCredentialData;
import com.webauthn4j.data.attestation.authenticator.AuthenticatorData;
import com.webauthn4j.data.attestation.authenticator.COSEKey;
import com.webauthn4j.data.attestation.statement.COSEAlgorithmIdentifier;
import com.webauthn4j.data.attestation.statement.NoneAttestationStatement;
import com.webauthn4j.data.client.challenge.DefaultChallenge;
import com.webauthn4j.server.ServerProperty;
import com.webauthn4j.verifier.attestation.statement.none.NoneAttestationStatementVerifier;
import com.webauthn4j.verifier.attestation.statement.packed.PackedAttestationStatementVerifier;
import com.webauthn4j.verifier.attestation.trustworthiness.certpath.NullCertPathTrustworthinessVerifier;
import com.webauthn4j.verifier.attestation.trustworthiness.self.NullSelfAttestationTrustworthinessVerifier;

import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * The WebAuthn ceremonies of passkeys: the options the browser is handed, and
 * the check of what the authenticator answers (webauthn4j does the checking).
 * Registration takes attestation "none" and "packed"; keys are ES256 or
 * RS256. Binary values travel base64url encoded without padding; a stored
 * passkey keeps its COSE public key that way in public_key.
 */
public class WebAuthN {

    /** Where the page may run a ceremony. */
    public interface Origins {
        boolean allows(String scheme, String host, int port);

        /** The allowed origins in words, for the refusal. */
        String describe();
    }

    /** The key types offered, in order of preference. */
    static final long[] ALGS = {-7, -257};

    static final ObjectConverter CONVERTER = new ObjectConverter();

    /** No trust anchors are kept: an attestation is checked for being right, not for who made the authenticator. */
    static final WebAuthnManager MANAGER = new WebAuthnManager(Arrays.asList(new NoneAttestationStatementVerifier(), new PackedAttestationStatementVerifier()), new NullCertPathTrustworthinessVerifier(), new NullSelfAttestationTrustworthinessVerifier(), CONVERTER);

    public static boolean isWebAuthN(String s) {
        return s != null && s.startsWith("WEBAUTHN:");
    }

    /** 32 random bytes, base64url. */
    public static String generateChallenge() {
        byte[] b = new byte[32];
        new java.security.SecureRandom().nextBytes(b);
        return b64urlEncode(b);
    }

    public static String b64urlEncode(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** Takes base64url or plain base64, with or without padding. */
    public static byte[] b64urlDecode(String s) {
        return Base64.getUrlDecoder().decode(s.trim().replace('+', '-').replace('/', '_').replace("=", ""));
    }

    public static String algName(int alg) {
        if (alg == -7) return "ES256";
        if (alg == -257) return "RS256";
        return "algorithm " + alg;
    }

    /**
     * {scheme, host, port} of an origin such as https://files.example.com or
     * http://localhost:8080, with the scheme's port when none is written; null
     * when it is not an http or https origin.
     */
    public static String[] splitOrigin(String origin) {
        try {
            java.net.URI u = new java.net.URI(origin.trim());
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
            if (!(scheme.equals("https") || scheme.equals("http")) || u.getHost() == null) return null;
            // An origin has no path, query or user part.
            if ((u.getRawPath() != null && !u.getRawPath().equals("") && !u.getRawPath().equals("/")) || u.getRawQuery() != null || u.getRawUserInfo() != null) return null;
            int port = u.getPort() > 0 ? u.getPort() : (scheme.equals("https") ? 443 : 80);
            return new String[]{scheme, u.getHost().toLowerCase(), "" + port};
        } catch (Exception e) {
            return null;
        }
    }

    static JSONArray credentials(Vector passkeys, List extra) {
        JSONArray out = new JSONArray();
        Set<String> ids = new LinkedHashSet<String>();
        for (int x = 0; passkeys != null && x < passkeys.size(); x++) ids.add(((Properties) passkeys.elementAt(x)).getProperty("id", ""));
        for (int x = 0; extra != null && x < extra.size(); x++) ids.add(String.valueOf(extra.get(x)));
        for (String id : ids) {
            if (id.equals("")) continue;
            JSONObject c = new JSONObject();
            c.put("type", "public-key");
            c.put("id", id);
            out.add(c);
        }
        return out;
    }

    /**
     * The PublicKeyCredentialCreationOptions for a new passkey: a discoverable
     * credential, so it can sign in without a user name, and none of the
     * account's passkeys made again on the same authenticator.
     */
    public static String registerOptions(String userName, String handle, String rpId, String challenge, Vector passkeys) {
        JSONObject rp = new JSONObject();
        rp.put("id", rpId);
        rp.put("name", rpId);
        JSONObject user = new JSONObject();
        user.put("id", handle);
        user.put("name", userName);
        user.put("displayName", userName);
        JSONArray params = new JSONArray();
        for (int x = 0; x < ALGS.length; x++) {
            JSONObject p = new JSONObject();
            p.put("type", "public-key");
            p.put("alg", Long.valueOf(ALGS[x]));
            params.add(p);
        }
        JSONObject selection = new JSONObject();
        selection.put("residentKey", "required");
        selection.put("requireResidentKey", Boolean.TRUE);
        selection.put("userVerification", Passkeys.userVerification());
        JSONObject o = new JSONObject();
        o.put("challenge", challenge);
        o.put("rp", rp);
        o.put("user", user);
        o.put("pubKeyCredParams", params);
        o.put("timeout", Long.valueOf(300000));
        o.put("attestation", "none");
        o.put("excludeCredentials", credentials(passkeys, null));
        o.put("authenticatorSelection", selection);
        return o.toJSONString();
    }

    /** The PublicKeyCredentialRequestOptions for signing with one of the account's passkeys (or the extra credential ids). */
    public static String assertOptions(Vector passkeys, String rpId, String challenge, List extra) {
        JSONObject o = new JSONObject();
        o.put("challenge", challenge);
        o.put("timeout", Long.valueOf(300000));
        o.put("rpId", rpId);
        o.put("allowCredentials", credentials(passkeys, extra));
        o.put("userVerification", Passkeys.userVerification());
        return o.toJSONString();
    }

    static ServerProperty server(final String challenge, String rp, final Origins origins) {
        return ServerProperty.builder().originPredicate(o -> o.getPort() != null && origins.allows(o.getScheme(), o.getHost(), o.getPort().intValue())).rpId(rp).challenge(new DefaultChallenge(b64urlDecode(challenge))).build();
    }

    /** Why the check failed, in the words of the page. */
    static Exception refused(String what, Exception e, Origins origins) {
        String m = e.getClass().getSimpleName() + ": " + e.getMessage();
        if (m.contains("Origin")) return new Exception("This page's web address may not use passkeys here. Allowed: " + origins.describe() + ".");
        return new Exception("The passkey's " + what + " could not be verified (" + m + ").", e);
    }

    /**
     * Checks the answer of navigator.credentials.create() (clientDataJSON,
     * attestationObject, rawId, transports) against the challenge, the site
     * and its origins, and returns the passkey to store: id, public_key, alg,
     * sign_count, rp_id, aaguid, backup_eligible, backed_up, transports.
     */
    public static Properties registerFinish(Properties request, String challenge, String rp, Origins origins) throws Exception {
        Set<String> transports = new LinkedHashSet<String>();
        String[] t = request.getProperty("transports", "").split("[,\\s]+");
        for (int x = 0; x < t.length; x++) if (t[x].matches("[a-z-]{1,16}")) transports.add(t[x]);
        RegistrationData data;
        try {
            data = MANAGER.parse(new RegistrationRequest(b64urlDecode(request.getProperty("attestationObject", "")), b64urlDecode(request.getProperty("clientDataJSON", "")), transports));
            List<PublicKeyCredentialParameters> allowed = Arrays.asList(new PublicKeyCredentialParameters(PublicKeyCredentialType.PUBLIC_KEY, COSEAlgorithmIdentifier.ES256), new PublicKeyCredentialParameters(PublicKeyCredentialType.PUBLIC_KEY, COSEAlgorithmIdentifier.RS256));
            MANAGER.verify(data, new RegistrationParameters(server(challenge, rp, origins), allowed, Passkeys.userVerification().equals("required"), true));
        } catch (Exception e) {
            throw refused("registration", e, origins);
        }
        AuthenticatorData auth = data.getAttestationObject().getAuthenticatorData();
        AttestedCredentialData c = auth.getAttestedCredentialData();
        String id = b64urlEncode(c.getCredentialId());
        if (!request.getProperty("rawId", id).replace("=", "").equals(id)) throw new Exception("The passkey's answer names another credential than it registered.");
        Properties pk = new Properties();
        pk.put("id", id);
        pk.put("public_key", b64urlEncode(CONVERTER.getCborConverter().writeValueAsBytes(c.getCOSEKey())));
        pk.put("alg", "" + c.getCOSEKey().getAlgorithm().getValue());
        pk.put("sign_count", "" + auth.getSignCount());
        pk.put("rp_id", rp);
        pk.put("aaguid", "" + c.getAaguid());
        pk.put("backup_eligible", "" + auth.isFlagBE());
        pk.put("backed_up", "" + auth.isFlagBS());
        pk.put("transports", String.join(",", transports));
        return pk;
    }

    /** The credential id of a packed answer "rawId,clientDataJSON,authenticatorData,signature", or "" when it is not one. */
    public static String answerId(String answer) {
        String[] a = answer == null ? new String[0] : answer.split(",", -1);
        if (a.length < 4) return "";
        for (int x = 0; x < 4; x++) if (!a[x].matches("[A-Za-z0-9_-]+")) return "";
        return a[0];
    }

    /** Whether the authenticator checked the user itself (the UV flag of the answer's authenticator data). */
    public static boolean userVerified(String answer) {
        try {
            byte[] auth = b64urlDecode(answer.split(",", -1)[2]);
            return auth.length > 32 && (auth[32] & AuthenticatorData.BIT_UV) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks a packed answer of navigator.credentials.get() made with the
     * stored passkey pk: the signature, challenge, site and origin, and a sign
     * count above the stored one (when either counts). Returns the new count.
     */
    public static long assertFinish(String answer, Properties pk, String challenge, String rp, Origins origins) throws Exception {
        String id = answerId(answer);
        if (id.equals("") || !id.equals(pk.getProperty("id", ""))) throw new Exception("The passkey's answer does not belong to this passkey.");
        String[] a = answer.split(",", -1);
        byte[] credential = b64urlDecode(id);
        long count = Long.parseLong(pk.getProperty("sign_count", "0").trim().equals("") ? "0" : pk.getProperty("sign_count", "0").trim());
        try {
            COSEKey key = CONVERTER.getCborConverter().readValue(b64urlDecode(pk.getProperty("public_key", "")), COSEKey.class);
            CredentialRecordImpl record = new CredentialRecordImpl(new NoneAttestationStatement(), null, null, null, count, new AttestedCredentialData(AAGUID.ZERO, credential, key), null, null, null, null);
            AuthenticationData data = MANAGER.parse(new AuthenticationRequest(credential, b64urlDecode(a[2]), b64urlDecode(a[1]), b64urlDecode(a[3])));
            MANAGER.verify(data, new AuthenticationParameters(server(challenge, rp, origins), record, Arrays.asList(credential), Passkeys.userVerification().equals("required"), true));
            return data.getAuthenticatorData().getSignCount();
        } catch (Exception e) {
            throw refused("signature", e, origins);
        }
    }
}
