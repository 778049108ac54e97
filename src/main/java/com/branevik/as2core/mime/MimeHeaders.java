package com.branevik.as2core.mime;

import java.util.ArrayList;
import java.util.List;

/**
 * The header fields of one MIME part, in order; names compare without case.
 */
public final class MimeHeaders {

	/** Name and value of one field, as written or read. */
	record Field(String name, String value) {
	}

	private final List<Field> fields = new ArrayList<>();

	/** Appends a field; a name or value with a line break is refused. */
	public MimeHeaders add(String name, String value) {
		if (name == null || name.isEmpty() || value == null || (name + value).indexOf('\r') >= 0 || (name + value).indexOf('\n') >= 0) {
			throw new IllegalArgumentException("a MIME header needs a name and a value on one line: " + name);
		}
		fields.add(new Field(name, value));
		return this;
	}

	/** The first value of the field, or null. */
	public String get(String name) {
		for (Field f : fields) {
			if (f.name().equalsIgnoreCase(name)) return f.value();
		}
		return null;
	}

	List<Field> fields() {
		return fields;
	}
}
