package net.velledex.server.vfs;

/**
 * A file or directory as the filesystem addresses it. The {@link #id()} is what
 * a client sees as filehandle content.
 */
public interface NfsFile {

    /** The id a filehandle carries. */
    String id();

    /** The file name itself, last component only. */
    String name();

    /** The POSIX-style path relative to the filesystem root, {@code /}-separated, empty for the root. */
    String path();

    default boolean isRoot() {
        return path().isEmpty();
    }

    /** Path-addressed file: the id is the POSIX path, so a rename changes it. */
    record Default(String path) implements NfsFile {

        public static final Default ROOT = new Default("");

        public Default {
            if (path == null) {
                path = "";
            }
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
        }

        public Default child(final String childName) {
            return new Default(path.isEmpty() ? childName : path + "/" + childName);
        }

        @Override
        public String id() {
            return path;
        }

        @Override
        public String name() {
            final int slash = path.lastIndexOf('/');
            return slash < 0 ? path : path.substring(slash + 1);
        }

        @Override
        public String toString() {
            return path.isEmpty() ? "/" : path;
        }
    }
}
