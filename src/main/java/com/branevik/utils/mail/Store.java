package com.branevik.utils.mail;

import jakarta.mail.MessagingException;

/** A logged-in mailbox (POP3 or IMAP) over Jakarta Mail. */
public class Store {
	public final jakarta.mail.Store store;

	public Store(jakarta.mail.Store store) {
		this.store = store;
	}

	public Folder getFolder(String name) throws MessagingException {
		return new Folder(store.getFolder(name));
	}

	public void close() throws MessagingException {
		store.close();
	}
}
