package net.velledex.client;

/**
 * A file as a listing or a stat shows it.
 *
 * @param name           the last component of its path, empty for the export itself
 * @param type           its nfs_ftype4 (1 regular file, 2 directory, 5 symbolic link ...)
 * @param owner          its owner, without the client's id domain; null where the server gives none
 * @param ownerGroup     its group, in the same form
 */
public record Nfs4FileInfo(String name, int type, long size, long modifiedMillis, String owner, String ownerGroup) {

    public boolean isDirectory() {
        return type == 2;
    }

    public boolean isSymbolicLink() {
        return type == 5;
    }
}
