package net.garnolia.server.share;

/** One alternate data stream: its name, without the colon, and its size. */
public final class SmbStreamInfo {

    private final String name;
    private final long size;

    public SmbStreamInfo(String name, long size) {
        this.name = name;
        this.size = size;
    }

    public String name() {
        return name;
    }

    public long size() {
        return size;
    }
}
