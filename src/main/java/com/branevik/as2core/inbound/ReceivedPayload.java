package com.branevik.as2core.inbound;

import java.nio.file.Path;

/**
 * One payload of a received message, decoded and at rest in the spool.
 *
 * @param fileName the name the sender gave (Content-Disposition or Content-Type name), or null
 */
public record ReceivedPayload(Path file, String fileName, String contentType, long size, byte[] sha256) {
}
