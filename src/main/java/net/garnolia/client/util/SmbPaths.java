package net.garnolia.client.util;

/**
 * UNC path handling.
 */
public final class SmbPaths {

    private SmbPaths() {
    }

    /**
     * Splits {@code \\server\share\path} into server, share and the path inside the share (empty
     * for the share's root). Forward slashes count as backslashes; the path comes back with
     * backslashes and without leading or trailing separators.
     *
     * @throws IllegalArgumentException when the server or the share is missing
     */
    public static String[] parseUnc(String unc) {
        if (unc == null) {
            throw new IllegalArgumentException("no UNC path");
        }
        String s = unc.replace('/', '\\');
        if (!s.startsWith("\\\\")) {
            throw new IllegalArgumentException("not a UNC path: " + unc);
        }
        s = s.substring(2);
        int cut = s.indexOf('\\');
        String server = cut < 0 ? s : s.substring(0, cut);
        String rest = cut < 0 ? "" : s.substring(cut + 1);
        cut = rest.indexOf('\\');
        String share = cut < 0 ? rest : rest.substring(0, cut);
        String path = cut < 0 ? "" : rest.substring(cut + 1);
        if (server.isEmpty() || share.isEmpty()) {
            throw new IllegalArgumentException("a UNC path names a server and a share: " + unc);
        }
        // Doubled and trailing separators inside the path are dropped.
        StringBuilder sb = new StringBuilder(path.length());
        for (String part : path.split("\\\\")) {
            if (!part.isEmpty()) {
                sb.append(sb.length() == 0 ? "" : "\\").append(part);
            }
        }
        return new String[] {server, share, sb.toString()};
    }
}
