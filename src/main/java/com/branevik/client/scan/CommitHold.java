package com.branevik.client.scan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Consumer;

/** Sits where the file would go and collects the upload in a spool. On
 * close the file is passed on to the storage only if the scan found it
 * clean; otherwise it is discarded or handed to the quarantine and the
 * upload is rejected. */
public class CommitHold extends OutputStream {
   public interface Opener {
      /** Opens the real output stream, once, after the file was found clean. */
      OutputStream open() throws Exception;
   }

   final ScanTicket ticket;
   final Opener opener;
   final String label;                           // For error messages
   final Spool spool = new Spool();
   boolean closed = false;
   Spool replacement = null;                     // If set, stored instead of what was written.

   public CommitHold(ScanTicket ticket, Opener opener, String label) {
      this.ticket = ticket;
      this.opener = opener;
      this.label = label;
      ticket.markHoldUsed();
   }

   @Override
   public void write(int b) throws IOException {
      write(new byte[] { (byte) b }, 0, 1);
   }

   @Override
   public void write(byte[] b) throws IOException {
      write(b, 0, b.length);
   }

   @Override
   public void write(byte[] b, int off, int len) throws IOException {
      if(closed) throw new IOException("Already closed!");
      ScanVerdict v = ticket.getVerdict();
      if(v != null && !v.isClean()) throw new ScanRejectedException(v);   // Do not spool a file that is already rejected.
      spool.write(b, off, len);
   }

   @Override
   public void flush() {}                        // Nothing is passed on before close.

   /** Sets content that goes to the storage instead of what was written. */
   public void replaceWith(Spool s) {
      replacement = s;
   }

   public long held() {
      return spool.size();
   }

   @Override
   public void close() throws IOException {
      // A second close is a no-op.
      if(closed) return;
      closed = true;
      // An abandoned upload is dropped silently, without a rejection.
      if(ticket.isAbandoned()) {
         spool.discard();
         if(replacement != null) replacement.discard();
         return;
      }
      ScanVerdict v = ticket.getVerdict();
      if(v != null && v.isClean()) {
         OutputStream out = null;
         try {
            // This runs before the storage stream is opened, so a failure here stores nothing.
            ticket.runBeforeCommit();
            try {
               out = opener.open();
            } catch(IOException e) {
               // An IOException passes through unchanged; other exceptions are wrapped and keep
               // their cause.
               throw e;
            } catch(Exception e) {
               throw new IOException(e.getMessage() == null ? e.toString() : e.getMessage(), e);
            }
            if(out == null) throw new IOException("Upload denied by the storage:" + label);
            // The ticket is marked committed once the storage stream is open, before any data is
            // copied.
            ticket.markCommitted();
            byte[] buf = new byte[65536];
            // The replacement, when set, is stored instead of the spooled upload.
            try(InputStream in = (replacement != null ? replacement : spool).read()) {
               int n;
               while((n = in.read(buf)) >= 0) out.write(buf, 0, n);
            }
            // out is cleared before close so a failing close reaches the caller and the finally
            // does not close it again.
            OutputStream o = out;
            out = null;
            o.close();
         } finally {
            // Spools are discarded whether the copy succeeded or failed.
            spool.discard();
            if(replacement != null) replacement.discard();
            if(out != null) try { out.close(); } catch(IOException e2) {}
         }
      }
      else {
         Consumer<Spool> q = ticket.quarantine;
         // Only a real finding goes to quarantine, never an error or a missing verdict. The
         // quarantine then takes over the spool; it is discarded only if the quarantine throws.
         if(q != null && v != null && ticket.plaintext_hold && !v.kind.equals("error")) {
            try { q.accept(spool); } catch(RuntimeException e1) { spool.discard(); }
         }
         else
            spool.discard();
         if(replacement != null) replacement.discard();
         // No verdict by close means the upload ended before the scan answered.
         if(v == null) v = ScanVerdict.error("", "the upload ended before it was scanned");
         ticket.setVerdict(v);
         throw new ScanRejectedException(v);
      }
   }
}
