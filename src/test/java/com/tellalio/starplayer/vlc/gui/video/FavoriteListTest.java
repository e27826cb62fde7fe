/*
 * Checks FavoriteList ordering: the entry at 1000 ms is placed before the one at 5000 ms, becomes
 * selected, and pushes the earlier entry to position 1.
 */
package com.tellalio.starplayer.vlc.gui.video;

import static org.junit.Assert.*;

import org.junit.Test;

public class FavoriteListTest {

	@Test
	public void entriesAreKeptInTimeOrderAndTheNewOneIsSelected() {
		FavoriteList list = new FavoriteList();
		assertEquals(-1, list.getSelectedIndex());
		list.addEntry(1, "b", 5000L);
		assertEquals(0, list.addEntry(2, "a", 1000L));
		assertEquals(0, list.getSelectedIndex());
		assertEquals("b", list.getEntry(1).thumbnailPath);
		assertNull(list.getEntry(2));
		assertTrue(list.removeEntry(0));
		assertEquals(1, list.size());
	}
}
