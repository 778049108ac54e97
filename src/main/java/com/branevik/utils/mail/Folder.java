package com.branevik.utils.mail;

import jakarta.mail.MessagingException;

/** A folder of a mailbox: open(1) to read, open(2) to read and write. */
public class Folder {
	public final jakarta.mail.Folder folder;

	public Folder(jakarta.mail.Folder folder) {
		this.folder = folder;
	}

	/** A folder opened to write to (a copy folder) is made first when the mailbox lacks it. */
	public void open(int mode) throws MessagingException {
		if (mode == jakarta.mail.Folder.READ_WRITE && !folder.exists())
			folder.create(jakarta.mail.Folder.HOLDS_MESSAGES);
		folder.open(mode);
	}

	/** Closes an open folder; expunge removes the messages flagged deleted. */
	public void close(boolean expunge) throws MessagingException {
		if (folder.isOpen())
			folder.close(expunge);
	}
}
