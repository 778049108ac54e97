package com.branevik.job.items;

/**
 * An item list that could not be read or written to disk. Unchecked, because it comes out of the
 * Vector methods of ItemList, which declare none.
 */
public class ItemListException extends RuntimeException {
	static final long serialVersionUID = 1L;

	public ItemListException(String message, Throwable cause) {
		super(message, cause);
	}
}
