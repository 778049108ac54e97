package net.garnolia.client.auth;

import java.util.Collections;

import net.garnolia.client.SmbAuthException;
import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbCredentials;
import net.garnolia.client.SmbException;
import net.garnolia.client.auth.spnego.SpnegoNegTokenInit;
import net.garnolia.client.krb5.Krb5Settings;
import net.garnolia.client.util.SmbLog;

/**
 * Picks the {@link Authenticator} implementation that matches the configuration and the
 * credentials in use.
 */
public final class Authenticators {

    private static final SmbLog LOG = SmbLog.of(Authenticators.class);

    private Authenticators() {
    }

    /**
     * Creates an authenticator for a server.
     *
     * <p>Kerberos credentials use the built-in Kerberos client if the configuration names one,
     * otherwise the JVM's GSS-API. Other credentials use NTLMSSP, wrapped in SPNEGO if the
     * configuration asks for it and the server sent a SPNEGO offer.
     *
     * @param config settings before the session is open
     * @param credentials who authenticates, and how ({@link SmbCredentials})
     * @param serverName the server's name
     * @param serverToken the server's offered token, parsed only to see which mechanisms it offers.
     *
     * @throws SmbException if the needed mechanism is disabled or not offered by the server
     */
    public static Authenticator create(SmbConfig config, SmbCredentials credentials,
            String serverName, byte[] serverToken) throws SmbException {
        // Kerberos credentials are handled first and never fall back to NTLM, even when NTLM is
        // enabled.
        if (config == null || credentials == null) {
            throw new IllegalArgumentException("config and credentials are required");
        }
        if (credentials.isKerberos()) {
            if (!config.kerberosEnabled()) {
                throw new SmbAuthException("the credentials are " + credentials.type()
                        + " but Kerberos is disabled in this configuration");
            }
            Krb5Settings k = config.kerberos();
            // With no Kerberos settings at all, the GSS-API path is used.
            if (k != null && k.builtIn()) {
                LOG.debug("authenticating to {0} with Kerberos by the built-in client ({1})",serverName, k.describe());
                return new Krb5Authenticator(config, k, credentials, serverName);
            }
            LOG.debug("authenticating to {0} with Kerberos by the JVM's GSS-API", serverName);
            return new KerberosAuthenticator(config, credentials, serverName);
        }

        // Every credential type other than Kerberos needs NTLM.
        if (!config.ntlmEnabled()) {
            throw new SmbAuthException("the credentials are " + credentials.type()
                    + ", which needs NTLM, but NTLM is disabled in this configuration");
        }

        //NTLM, raw or inside SPNEGO
        SpnegoNegTokenInit offered = parseOffer(serverToken, serverName);
        // SPNEGO is used only when the configuration asks for it and the server actually sent a
        // usable offer. Otherwise raw NTLMSSP is sent.
        boolean spnego = config.useSpnego() && offered != null;
        // A server that lists mechanisms without NTLMSSP is refused even when useSpnego is off.
        if (offered != null && !offered.offersNtlm()) {
            throw new SmbAuthException("the server " + serverName + " offers " + offered
                    + " in its NEGOTIATE response and does not list NTLMSSP; supply Kerberos"
                    + " credentials or enable NTLM on the server");
        }
        NtlmAuthenticator ntlm = new NtlmAuthenticator(config, credentials, serverName);
        if (!spnego) {
            LOG.debug("authenticating to {0} with raw NTLMSSP",serverName);
            return ntlm;
        }
        LOG.debug("authenticating to {0} with NTLMSSP inside SPNEGO",serverName);
        // the NTLMSSP mechanism OID
        return new SpnegoAuthenticator(config, ntlm,
                Collections.singletonList("1.3.6.1.4.1.311.2.2.10"));
    }

    /**
     * A missing or empty token, an offer with no mechanisms, and a token that fails to parse all
     * return null, which means raw NTLMSSP. Parse errors are only logged, never thrown.
     */
    private static SpnegoNegTokenInit parseOffer(byte[] serverToken, String serverName) {
        if (serverToken == null || serverToken.length == 0) {
            LOG.debug("{0} sent no NEGOTIATE security buffer; assuming raw NTLMSSP",serverName);
            return null;
        }
        try {
            SpnegoNegTokenInit init = SpnegoNegTokenInit.parse(serverToken);
            if (init.mechTypes.isEmpty()) {
                LOG.debug("{0} sent a NegTokenInit with no mechanisms; assuming raw NTLMSSP",serverName);
                return null;
            }
            LOG.debug("{0} offers {1}",serverName, init);
            return init;
        } catch (RuntimeException e) {
            LOG.debug("the NEGOTIATE security buffer from {0} is not SPNEGO ({1}); assuming raw NTLMSSP",serverName,e.toString());
            return null;
        }

    }


}
