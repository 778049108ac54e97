/*
 * Collects the attribute changes a client asked for, in nullable boxed fields where null means
 * "leave unchanged". LocalFileSystem.setAttributes tests each hasX method before applying that
 * change. Instances start empty via empty(), and the setters return this so calls can be chained.
 * A time can be set to a client value or to server time; both record a value, and a flag tells
 * which one was used.
 */
package net.velledex.server.vfs;

/**
 * The attributes a client asks to change. Only the attributes that were set
 * are present; everything else is left untouched.
 */
public final class NfsAttributeUpdate {

    /**
     * A boxed field that stays null means this attribute is not to change.
     */
    private Long size;
    private Integer mode;
    private String owner;
    private String group;
    private Long modifiedMillis;
    private Long accessedMillis;
    private Long createdMillis;
    /**
     * Set only by the server-time setters and cleared by the matching explicit-time setters.
     */
    private boolean modifiedToServerTime;
    private boolean accessedToServerTime;

    private NfsAttributeUpdate() {
    }

    public static NfsAttributeUpdate empty() {
        return new NfsAttributeUpdate();
    }

    /**
     * True only when nothing was requested; LocalFileSystem.create skips setAttributes in that
     * case.
     */
    public boolean isEmpty() {
        return size == null && mode == null && owner == null && group == null
                && modifiedMillis == null && accessedMillis == null && createdMillis == null
                && !modifiedToServerTime && !accessedToServerTime;
    }

    public boolean hasSize() {
        return size != null;
    }

    public long size() {
        // Unboxing a null field throws NullPointerException, so call hasSize first; mode() and
        // createdMillis() behave the same way.
        return size;
    }

    public NfsAttributeUpdate setSize(final long newSize) {
        this.size = newSize;
        return this;
    }

    public boolean hasMode() {
        return mode != null;
    }

    public int mode() {
        return mode;
    }

    public NfsAttributeUpdate setMode(final int newMode) {
        this.mode = newMode;
        return this;
    }

    public boolean hasOwner() {
        return owner != null;
    }

    public String owner() {
        return owner;
    }

    public NfsAttributeUpdate setOwner(final String newOwner) {
        this.owner = newOwner;
        return this;
    }

    public boolean hasGroup() {
        return group != null;
    }

    public String group() {
        return group;
    }

    public NfsAttributeUpdate setGroup(final String newGroup) {
        this.group = newGroup;
        return this;
    }

    public boolean hasModifiedTime() {
        // Either a stored value or the server-time flag counts as a request.
        return modifiedMillis != null || modifiedToServerTime;
    }

    public boolean modifiedToServerTime() {
        return modifiedToServerTime;
    }

    public long modifiedMillis() {
        // Falls back to the current time when no value is stored.
        return modifiedMillis == null ? System.currentTimeMillis() : modifiedMillis;
    }

    public NfsAttributeUpdate setModifiedMillis(final long millis) {
        this.modifiedMillis = millis;
        this.modifiedToServerTime = false;
        return this;
    }

    public NfsAttributeUpdate setModifiedToServerTime() {
        // The server time is read now, at this call, not when the update is applied.
        this.modifiedMillis = System.currentTimeMillis();
        this.modifiedToServerTime = true;
        return this;
    }

    public boolean hasAccessedTime() {
        return accessedMillis != null || accessedToServerTime;
    }

    public boolean accessedToServerTime() {
        return accessedToServerTime;
    }

    public long accessedMillis() {
        return accessedMillis == null ? System.currentTimeMillis() : accessedMillis;
    }

    public NfsAttributeUpdate setAccessedMillis(final long millis) {
        this.accessedMillis = millis;
        this.accessedToServerTime = false;
        return this;
    }

    public NfsAttributeUpdate setAccessedToServerTime() {
        this.accessedMillis = System.currentTimeMillis();
        this.accessedToServerTime = true;
        return this;
    }

    public boolean hasCreatedTime() {
        return createdMillis != null;
    }

    public long createdMillis() {
        return createdMillis;
    }

    public NfsAttributeUpdate setCreatedMillis(final long millis) {
        this.createdMillis = millis;
        return this;
    }

    @Override
    public String toString() {
        // Mode prints in octal, so 420 shows as "644". Times appear only as names, without values;
        // for example, "update{size=0 mtime }".
        final StringBuilder sb = new StringBuilder("update{");
        if (hasSize()) {
            sb.append("size=").append(size).append(' ');
        }
        if (hasMode()) {
            sb.append("mode=").append(Integer.toOctalString(mode)).append(' ');
        }
        if (hasOwner()) {
            sb.append("owner=").append(owner).append(' ');
        }
        if (hasGroup()) {
            sb.append("group=").append(group).append(' ');
        }
        if (hasModifiedTime()) {
            sb.append("mtime ");
        }
        if (hasAccessedTime()) {
            sb.append("atime ");
        }
        if (hasCreatedTime()) {
            sb.append("ctime ");
        }
        return sb.append('}').toString();
    }
}
