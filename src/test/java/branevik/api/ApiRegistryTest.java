package branevik.api;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.rbac.Catalog;

import java.util.Vector;

import org.junit.jupiter.api.Test;

public class ApiRegistryTest {

	/** The API's contract loads and agrees with itself, the RBAC catalog and the licence columns: no
	 *  route twice or confusable, every path parameter declared, every permission and command in the
	 *  catalog, every catalog command behind an operation or listed as left out. */
	@Test
	public void contractAgreesWithTheCatalog() {
		ApiRegistry r = ApiRegistry.load(ApiRegistry.class.getClassLoader());
		assertNull(r.error);
		assertNull(Catalog.get().error);
		Vector problems = r.selfTest(Catalog.get(), null);
		assertEquals(new Vector(), problems);
	}

	/** Routes: a path with a name in it finds its operation and the name, another method on the same
	 *  path names the methods it has, and a path with a trailing slash finds nothing. */
	@Test
	public void routesAreFound() {
		ApiRegistry r = ApiRegistry.get();
		ApiRegistry.Match m = r.find("GET", new String[] { "v1", "users", "MainUsers", "bob" });
		assertEquals("users.get", m.op.id);
		assertEquals("bob", m.pathParams.getProperty("username"));
		m = r.find("POST", new String[] { "v1", "users", "MainUsers", "bob" });
		assertNull(m.op);
		assertTrue(m.allowed.contains("GET") && m.allowed.contains("PATCH") && m.allowed.contains("DELETE"));
		assertEquals("health.live", r.find("GET", new String[] { "healthz" }).op.id);
		assertNull(r.find("GET", new String[] { "v1", "users", "MainUsers", "bob", "" }).op);
		assertTrue(r.find("GET", new String[] { "v1", "users", "MainUsers", "bob", "" }).allowed.isEmpty());
	}
}
