/*
 * Checks share path normalization: separators, empty and dot segments and leading or trailing
 * slashes are dropped, a ::$DATA suffix is stripped, and climbing above the share root throws.
 */
package net.garnolia.server.engine;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import net.garnolia.server.SmbServerException;

public class FileIoHandlersTest {

    @Test
    public void pathsStayInsideTheShare() throws Exception {
        assertEquals("a\\b", FileIoHandlers.sharePath("\\a\\\\.\\b\\"));
        assertEquals("a/b.txt".replace('/', '\\'), FileIoHandlers.sharePath("a/b.txt::$DATA"));
        assertThrows(SmbServerException.class, () -> FileIoHandlers.sharePath("a\\..\\..\\etc\\passwd"));
    }
}
