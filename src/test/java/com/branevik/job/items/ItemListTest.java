package com.branevik.job.items;

import static org.junit.jupiter.api.Assertions.*;

import QualaLor.FlowMerge;
import QualaLor.ItemFlow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ItemListTest {

	static Properties item(int x) {
		Properties p = new Properties();
		p.put("url", "file:///data/f" + x + ".txt");
		p.put("the_file_size", "" + x);
		p.put("type", "FILE");
		return p;
	}

	@AfterEach
	public void budgetBack() {
		System.getProperties().remove("crushmft.qualalor.item_memory_bytes");
		ItemBudget.reset();
		ItemMemory.squeeze(false);
	}

	/**
	 * A list far over the spill mark goes to sealed blocks on disk, is squeezed out of memory,
	 * changed, saved, and loaded again in a space reopened with the run's key as a resumed run
	 * does: every item comes back as it last was. Another key does not open it.
	 */
	@Test
	public void spilledListComesBackInAReopenedSpace(@TempDir Path dir) throws Exception {
		File folder = dir.toFile();
		ItemSpace space = ItemSpace.create("run0001spill", folder, 1000);
		ItemList list = ItemList.of(space);
		for (int x = 0; x < 20 * ItemList.BLOCK; x++)
			list.addElement(item(x));
		Properties nested = item(-1);
		Vector parts = new Vector();
		parts.addElement("a");
		parts.addElement(item(-2));
		nested.put("parts", parts);
		list.addElement(nested);
		assertTrue(list.onDisk());

		System.setProperty("crushmft.qualalor.item_memory_bytes", "1");
		ItemBudget.reset();
		ItemMemory.squeeze(true);
		assertTrue(ItemMemory.squeezed());
		long[] mem = ItemMemory.perRun().get("run0001spill");
		assertTrue(mem[2] > 0, "nothing was written to disk");
		assertTrue(space.loadedBlocks() <= ItemBudget.FLOOR + 1);

		// An item of a block that was stored and is loaded again is changed in place: the block
		// must be written again.
		((Properties) list.elementAt(5)).put("the_file_size", "changed");
		for (int x = 0; x < list.size(); x += ItemList.BLOCK)
			list.elementAt(x);
		Properties ref = list.checkpoint();
		String key = space.keyHex();
		space.release();

		ItemSpace again = ItemSpace.open("run0001spill", folder, ItemSpace.keyFromHex(key), 1000);
		ItemList back = ItemList.load(again, ref);
		assertEquals(20 * ItemList.BLOCK + 1, back.size());
		assertEquals("changed", ((Properties) back.elementAt(5)).getProperty("the_file_size"));
		assertEquals(item(7777), back.elementAt(7777));
		Properties n = (Properties) back.lastElement();
		assertEquals("a", ((Vector) n.get("parts")).elementAt(0));
		assertEquals(item(-2), ((Vector) n.get("parts")).elementAt(1));
		again.release();

		byte[] wrong = ItemSpace.keyFromHex(key);
		wrong[0] ^= 1;
		ItemSpace other = ItemSpace.open("run0001spill", folder, wrong, 1000);
		ItemList bad = ItemList.load(other, ref);
		assertThrows(ItemListException.class, () -> bad.elementAt(0));
		other.close();
	}

	/** A FindCache file reads back whole; a changed byte in it is refused. */
	@Test
	public void cacheFileIsSealed() throws Exception {
		Vector v = new Vector();
		for (int x = 0; x < 1300; x++)
			v.addElement(item(x));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ItemList.writeCache(out, v);
		byte[] b = out.toByteArray();
		assertTrue(ItemList.isCacheFile(b));
		assertEquals(v, ItemList.readCache(new ByteArrayInputStream(b), null));

		b[b.length - 40] ^= 1;
		assertThrows(Exception.class, () -> ItemList.readCache(new ByteArrayInputStream(b), null));
	}

	/** Merging spilled lists by intersection keeps the urls every list has, once each. */
	@Test
	public void intersectionOfSpilledLists(@TempDir Path dir) throws Exception {
		ItemSpace space = ItemSpace.create("run0002merge", dir.toFile(), 100);
		ItemList a = ItemList.of(space), b = ItemList.of(space);
		for (int x = 0; x < 3000; x++) {
			a.addElement(item(x));
			// b holds the even ones of a, twice, and some a has not
			if (x % 2 == 0) {
				b.addElement(item(x));
				b.addElement(item(x));
			}
			b.addElement(item(5000 + x));
		}
		Vector lists = new Vector();
		lists.addElement(a);
		lists.addElement(b);
		Vector both = new ItemFlow().merge(lists, FlowMerge.INTERSECTION);
		assertEquals(1500, both.size());
		for (int x = 0; x < both.size(); x++)
			assertEquals(item(x * 2), both.elementAt(x));
		space.close();
	}
}
