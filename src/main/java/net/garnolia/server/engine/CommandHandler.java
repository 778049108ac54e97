package net.garnolia.server.engine;

import java.io.IOException;

import net.garnolia.client.smb2.Smb2Request;
import net.garnolia.client.smb2.Smb2Response;

/** Serves one command. A failure is thrown and answered with the status {@link StatusMapper} gives it. */
public interface CommandHandler {

    Smb2Response handle(ServerContext ctx, Smb2Request request) throws IOException;
}
