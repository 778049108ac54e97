package net.garnolia.client;

/** One share a server offers: its name, its type (0 disk, 1 printer, 2 device, 3 IPC) and comment. */
public final class SmbShareInfo {

    private final String name;
    private final int type;
    private final String comment;

    SmbShareInfo(String name, int type, String comment) {
        this.name = name;
        this.type = type;
        this.comment = comment;
    }

    public String name() {
        return name;
    }

    /** The share type with the special and temporary bits taken off. */
    public int type() {
        return type & 0x0FFFFFFF;
    }

    public String comment() {
        return comment;
    }

    @Override
    public String toString() {
        return name;
    }
}
