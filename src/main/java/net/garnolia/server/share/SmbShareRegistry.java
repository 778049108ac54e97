package net.garnolia.server.share;

import java.util.List;

import net.garnolia.server.auth.SmbPrincipal;

/** The shares a principal may connect to. */
public interface SmbShareRegistry {

    /** The share named {@code shareName}, or null when it is not offered to {@code principal}. */
    SmbShareDef lookup(String shareName, SmbPrincipal principal);

    List<SmbShareDef> list(SmbPrincipal principal);
}
