package com.branevik.drive;

/**
 * Metadata for one remote entry. Immutable.
 *
 * modified/created are milliseconds since the epoch; created falls back to modified when not set.
 * Folders always have size 0.
 */
public final class RemoteItem {
    public final String name;
    public final boolean dir;
    public final long size;
    public final long modified; 
    public final long created; 

    public RemoteItem(String name, boolean dir, long size, long modified, long created) {
        this.name = name;
        this.dir = dir;
        // Folders are always 0 and negative sizes become 0, so -5 is stored as 0.
        this.size = dir ? 0 : Math.max(0, size);
        this.modified = modified;
        // A created time of 0 or less falls back to modified.
        this.created = created > 0 ? created : modified;
    }

    public RemoteItem withName(String new_name) {
        return new RemoteItem(new_name, dir, size, modified, created);
    }

    public RemoteItem withSizeAndModified(long new_size, long new_modified) {
        return new RemoteItem(name, dir, new_size, new_modified, created);
    }

    /**
     * True when the size matches and both modification times fall in the same second.
     */
    public boolean sameVersion(long other_size, long other_modified) {
        // Integer division compares whole seconds: 1000 and 1999 match, while 999 and 1000 do not,
        // though they are 1 ms apart.
        return size == other_size && (modified / 1000) == (other_modified / 1000);
    }

    @Override
    public String toString() {
        return (dir ? "DIR " : "FILE ") + name + " size=" + size + " modified=" + modified;
    }
}
