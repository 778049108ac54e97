package branevik.server.daemon;

import com.branevik.xml.XmlStreamHandler;

import branevik.handlers.SharedSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The control messages of a DMZ v6 link: a set of properties written as
 * XML, the root element naming the direction.
 */
public class DMZ6Messages{
	/** The root tags: replies to the DMZ, commands to the internal server. */
	public static final String TAG_TO_DMZ="dmz_response", TAG_TO_INTERNAL="dmz_command";

	/** Writes a map as XML under the given root tag. */
	public static byte[] encode(Properties p, String xmlRootTag) throws Exception{
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		synchronized(SharedSession.sessionLock){
			XmlStreamHandler.writeXMLObject(baos, p, xmlRootTag);
		}
		return baos.toByteArray();
	}

	/**
	 * Reads a map back: null for an empty message, and an error for anything
	 * that is not a set of properties in XML.
	 */
	public static Properties decode(byte[] b) throws Exception{
		// Callers must handle null for an empty message.
		if(b==null || b.length==0) return null;
		// The check runs before parsing, so only bytes that begin with an XML declaration reach
		// the parser.
		if(!isXml(b)) throw new IOException("DMZ v6: a message that is not XML was refused (DMZ links carry XML only)");
		ByteArrayInputStream bais=new ByteArrayInputStream(b);
		Object o=XmlStreamHandler.readXMLStAX(bais);
		bais.close();
		if(!(o instanceof Properties)) throw new IOException("DMZ v6: a message that is not a set of properties was refused");
		return (Properties)o;
	}

	/** Whether a message starts with an XML declaration. */
	public static boolean isXml(byte[] b){
		// The match is byte-exact and case-sensitive: a leading space, byte order mark or "<?XML"
		// is refused.
		return b!=null && b.length>=5 && b[0]=='<' && b[1]=='?' && b[2]=='x' && b[3]=='m' && b[4]=='l';
	}
}
