package net.garnolia.server.share;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.garnolia.server.auth.SmbPrincipal;

/** A fixed set of shares, offered to every principal the server let in; names match without regard to case. */
public final class StaticShareRegistry implements SmbShareRegistry {

    private final Map<String, SmbShareDef> shares = new ConcurrentHashMap<>();

    /** Adds a share whose tree connections each take a file system from {@code fileSystems}. */
    public SmbShareDef add(String name, Supplier<SmbFileSystem> fileSystems) {
        SmbShareDef d = new SmbShareDef(name, fileSystems);
        shares.put(name.toLowerCase(java.util.Locale.ROOT), d);
        return d;
    }

    @Override
    public SmbShareDef lookup(String shareName, SmbPrincipal principal) {
        return shareName == null ? null : shares.get(shareName.toLowerCase(java.util.Locale.ROOT));
    }

    @Override
    public List<SmbShareDef> list(SmbPrincipal principal) {
        return new ArrayList<>(shares.values());
    }
}
