package com.branevik.utils.mail;

/** The flags of a mail message (Flags.Flag.SEEN, DELETED, ...), as Jakarta Mail has them. */
public class Flags extends jakarta.mail.Flags {
}
