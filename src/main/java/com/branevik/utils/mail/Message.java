/*
 * Wraps one Jakarta Mail message so that callers can set or clear a flag on it, passing each call
 * straight through.
 */
package com.branevik.utils.mail;

import jakarta.mail.MessagingException;

/** One message of a mail folder. */
public class Message {
	public final jakarta.mail.Message message;

	public Message(jakarta.mail.Message message) {
		this.message = message;
	}

	public void setFlag(jakarta.mail.Flags.Flag flag, boolean set) throws MessagingException {
		message.setFlag(flag, set);
	}
}
