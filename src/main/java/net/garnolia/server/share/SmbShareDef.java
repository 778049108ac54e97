package net.garnolia.server.share;

import java.util.function.Supplier;

/** One share: its name, its settings, and where each tree connection gets its file system. */
public final class SmbShareDef {

    private final String name;
    private final Supplier<SmbFileSystem> fileSystems;
    private String comment = "";
    private boolean readOnly;
    private boolean encryptionRequired;

    public SmbShareDef(String name, Supplier<SmbFileSystem> fileSystems) {
        this.name = name;
        this.fileSystems = fileSystems;
    }

    public String name() {
        return name;
    }

    /** A file system for a new tree connection. */
    public SmbFileSystem newFileSystem() {
        return fileSystems.get();
    }

    public SmbShareDef comment(String comment) {
        this.comment = comment == null ? "" : comment;
        return this;
    }

    public boolean readOnly() {
        return readOnly;
    }

    public SmbShareDef readOnly(boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    public boolean encryptionRequired() {
        return encryptionRequired;
    }

    public SmbShareDef encryptionRequired(boolean required) {
        this.encryptionRequired = required;
        return this;
    }

    /** SMB2_SHARE_TYPE_DISK: every share here is a disk share. */
    public int shareType() {
        return 1;
    }
}
