package net.garnolia.client.auth;

import java.security.Key;

import javax.security.auth.kerberos.EncryptionKey;

import org.ietf.jgss.GSSContext;

/**
 * Reads the Kerberos session key of an established JDK GSS context through
 * {@code com.sun.security.jgss.ExtendedGSSContext}, which lives in the optional
 * {@code jdk.security.jgss} module and so is reached by reflection.
 */
public final class GssKeys {

    private GssKeys() {
    }

    /** The context's key (the subkey when one was agreed), or null when the JDK will not tell. */
    public static byte[] sessionKey(GSSContext context) {
        try {
            Class<?> extended = Class.forName("com.sun.security.jgss.ExtendedGSSContext");
            if (!extended.isInstance(context)) {
                return null;
            }
            Class<?> inquireType = Class.forName("com.sun.security.jgss.InquireType");
            for (String type : new String[] {"KRB5_GET_SESSION_KEY_EX", "KRB5_GET_SESSION_KEY"}) {
                try {
                    @SuppressWarnings({"unchecked", "rawtypes"})
                    Object which = Enum.valueOf((Class) inquireType, type);
                    Object key = extended.getMethod("inquireSecContext", inquireType).invoke(context, which);
                    if (key instanceof EncryptionKey) {
                        return ((EncryptionKey) key).getEncoded();
                    }
                    if (key instanceof Key) {
                        return ((Key) key).getEncoded();
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // try the next inquiry type
                }
            }
            return null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
