package com.branevik.as2core.as4.xml;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The elements of a document by their id: wsu:Id and the plain Id attribute. An id that names two
 * elements is refused, so a reference by id always means one element.
 */
public final class IdIndex {

	private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

	/** Two elements carry the same id. */
	public static class DuplicateIdException extends Exception {
		private static final long serialVersionUID = 1L;

		public DuplicateIdException(String message) {
			super(message);
		}
	}

	private final Map<String, Element> ids;

	private IdIndex(Map<String, Element> ids) {
		this.ids = ids;
	}

	public static IdIndex of(Document d) throws DuplicateIdException {
		Map<String, Element> ids = new HashMap<>();
		NodeList all = d.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			NamedNodeMap attrs = e.getAttributes();
			for (int j = 0; j < attrs.getLength(); j++) {
				Attr a = (Attr) attrs.item(j);
				boolean id = "Id".equals(a.getLocalName()) && (a.getNamespaceURI() == null || WSU.equals(a.getNamespaceURI()));
				if (!id) continue;
				Element prior = ids.putIfAbsent(a.getValue(), e);
				if (prior != null && prior != e) {
					throw new DuplicateIdException("the id " + clip(a.getValue()) + " names two elements");
				}
			}
		}
		return new IdIndex(ids);
	}

	/** The element with this id, or null. */
	public Element get(String id) {
		return ids.get(id);
	}

	private static String clip(String s) {
		return s.length() > 80 ? s.substring(0, 80) + "..." : s;
	}

}
