package net.garnolia.server.engine;

import java.io.IOException;

import net.garnolia.client.smb2.Smb2ChangeNotifyRequest;
import net.garnolia.client.smb2.Smb2Command;
import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.smb2.Smb2EchoResponse;
import net.garnolia.client.smb2.Smb2Ioctl;
import net.garnolia.client.smb2.Smb2IoctlRequest;
import net.garnolia.client.smb2.Smb2IoctlResponse;
import net.garnolia.client.smb2.Smb2OplockBreakAcknowledgment;
import net.garnolia.client.smb2.Smb2OplockBreakResponse;
import net.garnolia.client.smb2.Smb2Request;
import net.garnolia.client.smb2.Smb2Response;
import net.garnolia.client.util.Buf;
import net.garnolia.server.SmbServerException;

/**
 * The handlers for the small, non-file commands: {@code ECHO}, {@code IOCTL}, {@code CANCEL},
 * {@code CHANGE_NOTIFY} and {@code OPLOCK_BREAK}.
 */
public final class MiscHandlers implements CommandHandler {

  /** The fixed part of an {@code FSCTL_VALIDATE_NEGOTIATE_INFO} request: caps, GUID, mode, count. */
  private static final int VALIDATE_NEGOTIATE_REQUEST_FIXED = 24;
  /** The exact size of the {@code FSCTL_VALIDATE_NEGOTIATE_INFO} response. */
  private static final int VALIDATE_NEGOTIATE_RESPONSE_SIZE = 24;

  private final CommandHandler echo = new EchoHandler();
  private final CommandHandler ioctl = new IoctlHandler();
  private final CommandHandler cancel = new CancelHandler();
  private final CommandHandler changeNotify = new ChangeNotifyHandler();
  private final CommandHandler oplockBreak = new OplockBreakHandler();

  @Override
  public Smb2Response handle(final ServerContext ctx, final Smb2Request request) throws IOException {
    // Dispatch is on the raw command code. A code outside these five gets STATUS_NOT_SUPPORTED
    // with the command's name.
    switch (request.header.command) {
      case 13: // ECHO
        return echo.handle(ctx, request);
      case 11: // IOCTL
        return ioctl.handle(ctx, request);
      case 12: // CANCEL
        return cancel.handle(ctx, request);
      case 15: // CHANGE_NOTIFY
        return changeNotify.handle(ctx, request);
      case 18: // OPLOCK_BREAK
        return oplockBreak.handle(ctx, request);
      default:
        throw new SmbServerException(
            -1073741637, // STATUS_NOT_SUPPORTED
            "MiscHandlers does not serve " + Smb2Command.name(request.header.command));
    }
  }

  /**
   * Each accessor returns the same instance that handle() dispatches to.
   */
  public CommandHandler echo() { return echo; }
  public CommandHandler ioctl() { return ioctl; }
  public CommandHandler cancel() { return cancel; }
  public CommandHandler changeNotify() { return changeNotify; }
  public CommandHandler oplockBreak() { return oplockBreak; }

  // ==================================================================== ECHO

  /** Answers {@code ECHO}. */
  static final class EchoHandler implements CommandHandler {
    @Override
    public Smb2Response handle(final ServerContext ctx, final Smb2Request request) {
      return new Smb2EchoResponse();
    }
  }

  // =================================================================== CANCEL

  /**
   * Answers {@code CANCEL} with {@code STATUS_CANCELLED}: the request it names has already completed
   * by the time the cancel is handled.
   */
  static final class CancelHandler implements CommandHandler {
    @Override
    public Smb2Response handle(final ServerContext ctx, final Smb2Request request) throws IOException {
      // CANCEL always fails with STATUS_CANCELLED, because the request it names has already
      // completed and nothing is left to cancel.
      throw new SmbServerException(
          -1073741536, // STATUS_CANCELLED
          "the request named by this CANCEL has already completed");
    }
  }

  // ============================================================== CHANGE_NOTIFY

  /** Returned instead of a response, meaning "this command completes later". */
  static final Smb2Response PENDING = new Smb2Response(15) {
    // The marker only signals that the command completes later. Encoding or decoding it throws, so
    // a marker that reaches the codec fails instead of producing a body.
    @Override
    public void decodeBody(final Buf b) {
      throw new UnsupportedOperationException("the pending marker is never decoded");
    }
    @Override
    public void encodeBody(final Buf b) {
      throw new UnsupportedOperationException("the pending marker is never encoded");
    }
  };

  /**
   * Checks a {@code CHANGE_NOTIFY} and returns {@link #PENDING} instead of a response. The all-0xFF
   * {@code FileId} that Apple clients use for server messages is refused.
   */
  static final class ChangeNotifyHandler implements CommandHandler {

    @Override
    public Smb2Response handle(final ServerContext ctx, final Smb2Request request) throws IOException {
      final Smb2ChangeNotifyRequest req = (Smb2ChangeNotifyRequest) request;
      // The all-0xFF check runs before requireHandle, so that FileId gets STATUS_NOT_SUPPORTED
      // rather than the outcome of a handle lookup.
      if (allOnes(req.fileId)) {
        throw new SmbServerException(
            -1073741637, "server messages (Apple's all-0xFF FileId watch) are not offered"); // STATUS_NOT_SUPPORTED
      }
      final OpenHandle handle = FileIoHandlers.requireHandle(ctx, req.fileId);
      if (!handle.isDirectory()) {
        throw new SmbServerException(
            -1073741811, "CHANGE_NOTIFY on a handle that is not a directory"); // STATUS_INVALID_PARAMETER
      }
      // A length equal to MaxTransactSize is accepted; only a larger one is refused.
      if (req.outputBufferLength > ctx.maxTransactSize()) {
        throw new SmbServerException(
            -1073741811, // STATUS_INVALID_PARAMETER
            "CHANGE_NOTIFY asked for " + req.outputBufferLength + " bytes, more than MaxTransactSize");
      }
      // A request that passes every check gets PENDING, never a response body.
      return PENDING;
    }

    /** Whether {@code fileId} is 16 bytes of {@code 0xFF}. */
    private static boolean allOnes(final byte[] fileId) {
      // A null or wrong-length id is not the marker, and the handle lookup in handle() deals with
      // it.
      if (fileId == null || fileId.length != 16) return false;
      for (final byte x : fileId) if (x != (byte) 0xFF) return false;
      return true;
    }
  }

  // ================================================================ OPLOCK_BREAK

  /** The client's acknowledgement of an oplock break, answered with oplock level none. */
  static final class OplockBreakHandler implements CommandHandler {
    @Override
    public Smb2Response handle(final ServerContext ctx, final Smb2Request request) throws IOException {
      final Smb2OplockBreakAcknowledgment req = (Smb2OplockBreakAcknowledgment) request;
      final OpenHandle handle = FileIoHandlers.requireHandle(ctx, req.fileId);
      final Smb2OplockBreakResponse resp = new Smb2OplockBreakResponse();
      // Level 0 is none. The reply always grants no oplock, whatever the acknowledgement carried,
      // and its FileId comes from the open handle.
      resp.oplockLevel = 0;
      resp.fileId = handle.fileId();
      return resp;
    }
  }

  // ====================================================================== IOCTL

  /** IOCTL, serving only {@code FSCTL_VALIDATE_NEGOTIATE_INFO}. */
  static final class IoctlHandler implements CommandHandler {

    @Override
    public Smb2Response handle(final ServerContext ctx, final Smb2Request request) throws IOException {
      final Smb2IoctlRequest req = (Smb2IoctlRequest) request;

      if (req.ctlCode == 0x00140204) { // FSCTL_VALIDATE_NEGOTIATE_INFO
        return validateNegotiate(ctx, req);
      }

      // Any control code other than FSCTL_VALIDATE_NEGOTIATE_INFO ends here.
      throw new SmbServerException(
          -1073741637, Smb2Ioctl.name(req.ctlCode) + " is not supported"); // STATUS_NOT_SUPPORTED
    }

    /**
     * Checks the client's view of the negotiation against the connection and answers with the
     * server's terms, or rejects an input that cannot be checked.
     */
    private static Smb2Response validateNegotiate(final ServerContext ctx, final Smb2IoctlRequest req) throws IOException {
      // Under 3.1.1 pre-authentication integrity covers what this request checks.
      if (ctx.dialect() == Smb2Dialect.SMB_3_1_1) {
        // On 3.1.1 this request is treated as a protocol violation, not answered with a status.
        throw new ServerConnection.ProtocolViolation(
            "FSCTL_VALIDATE_NEGOTIATE_INFO on an SMB 3.1.1 connection, which pre-authentication integrity protects instead");
      }

      // The response is always 24 bytes, so a client that accepts fewer cannot receive it.
      if (req.maxOutputResponse < VALIDATE_NEGOTIATE_RESPONSE_SIZE) {
        throw new ServerConnection.ProtocolViolation(
            "FSCTL_VALIDATE_NEGOTIATE_INFO MaxOutputResponse " + req.maxOutputResponse
                + " is smaller than the 24-byte response");
      }

      // Request:  Capabilities (4), Guid (16), SecurityMode (2), DialectCount (2), then the dialects.
      // Response: Capabilities (4), Guid (16), SecurityMode (2), Dialect (2).
      byte[] input = req.input;
      // DialectCount is the little-endian uint16 at offsets 22 and 23. A value of -1 marks input
      // shorter than the 24-byte fixed part. Example: a count of 3 needs at least 24 + 2*3 = 30
      // bytes.
      int count = (input == null || input.length < VALIDATE_NEGOTIATE_REQUEST_FIXED)
          ? -1 : (input[22] & 0xFF) | ((input[23] & 0xFF) << 8);
      if (count < 0
          || input.length < VALIDATE_NEGOTIATE_REQUEST_FIXED + 2 * count) {
        // A cross-check that cannot be performed is not passed.
        throw new ServerConnection.ProtocolViolation(
            "FSCTL_VALIDATE_NEGOTIATE_INFO input of "
                + (input == null ? 0 : input.length) + " bytes is too short"
                + (count < 0 ? "" : " for its " + count + " dialects"));
      }
      // Reading consumes exactly 24 + 2*count bytes from offset 0, and any trailing bytes are
      // ignored.
      final Buf in = new Buf(input);
      final int capabilities = in.readInt();
      final byte[] guid = in.readBytes(16);
      final int securityMode = in.readUShort();
      in.readUShort();                              // DialectCount, read above
      final int[] dialects = new int[count];
      for (int i = 0; i < count; i++) dialects[i] = in.readUShort();

      // The response is built only after the connection's check returns.
      ctx.connection().validateNegotiate(capabilities, guid, securityMode, dialects);
      // The dialect may be null. The reply then carries dialect 0 and capabilities 0.
      final Smb2Dialect dialect = ctx.dialect();

      final Buf b = new Buf(VALIDATE_NEGOTIATE_RESPONSE_SIZE);
      // The reply states the server's own terms, not an echo of the client's fields.
      b.writeInt     (capabilities(ctx, dialect));
      b.writeBytes   (guid(ctx));
      b.writeShort   (securityMode(ctx));
      b.writeShort   (dialect == null ? 0 : dialect.value());

      final Smb2IoctlResponse resp = new Smb2IoctlResponse();
      resp.ctlCode = req.ctlCode;
      // The FileId and control code are echoed from the request.
      resp.fileId = req.fileId;
      resp.flags = 0;
      resp.output = b.toBytes();
      return resp;
    }

    /**
     * The capabilities reported back: {@code LARGE_MTU} where the dialect supports multi-credit, and
     * {@code ENCRYPTION} on 3.0 and 3.0.2 when encryption is enabled.
     */
    private static int capabilities(final ServerContext ctx, final Smb2Dialect dialect) {
      if (dialect == null) return 0;
      // Example: 3.0 with multi-credit and encryption enabled gives 0x04 | 0x40 = 0x44. Other
      // dialects never report the encryption bit.
      int c = dialect.supportsMultiCredit() ? 0x04 : 0; // SMB2_GLOBAL_CAP_LARGE_MTU
      if (dialect == Smb2Dialect.SMB_3_0 || dialect == Smb2Dialect.SMB_3_0_2) {
        if (ctx.config().encryptionEnabled()) c |= 0x40; // SMB2_GLOBAL_CAP_ENCRYPTION
      }
      return c;
    }

    /** The {@code SecurityMode}: signing enabled, and required when the configuration says so. */
    private static int securityMode(final ServerContext ctx) {
      // SIGNING_ENABLED is always set, so the value is 0x01 or 0x03.
      return 0x01 // SIGNING_ENABLED
          | (ctx.config().signingRequired() ? 0x02 : 0); // SIGNING_REQUIRED
    }

    /** The configured server GUID, zero-padded or cut to 16 bytes. */
    private static byte[] guid(final ServerContext ctx) {
      final byte[] g = ctx.config().serverGuid();
      // A 16-byte GUID is returned as the configured array itself. A shorter one is zero-padded at
      // the end, a longer one is cut, and null gives 16 zero bytes.
      if (g != null && g.length == 16) return g;
      final byte[] out = new byte[16];
      if (g != null) System.arraycopy(g, 0, out, 0, Math.min(16, g.length));
      return out;
    }
  }
}
