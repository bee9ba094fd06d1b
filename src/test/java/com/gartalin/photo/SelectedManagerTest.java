/*
 * Checks the selection list kept by SelectedManager: a plain add toggles an entry, the extra true
 * argument forces it on, and the entry added at position 0 with a null path is tracked by
 * isInSelectedList but is never counted by getCounts nor returned by getSelectedPath.
 */
package com.gartalin.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gartalin.data.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectedManagerTest {

	@Test
	public void togglesForcesAndNeverReportsTheAllEntry() {
		SelectedManager sm = new SelectedManager(new WorkContext(), null);
		Path a = Path.fromString("/local/album/0/1");
		Path b = Path.fromString("/local/album/0/2");

		sm.Add2SelectedList(1, 0, null);
		sm.Add2SelectedList(1, 1, a);
		sm.Add2SelectedList(1, 2, b, true);
		// Forced a second time, b stays selected once; a toggle here would have removed it.
		sm.Add2SelectedList(1, 2, b, true);
		assertTrue(sm.isInSelectedList(null));
		assertTrue(sm.isInSelectedList(0));
		assertTrue(sm.isInSelectedList(b));
		assertEquals(2, sm.getCounts());
		assertSame(a, sm.getSelectedPath(0));
		assertSame(b, sm.getSelectedPath(1));
		// Only the two real paths are indexed, so index 2 is past the end.
		assertNull(sm.getSelectedPath(2));

		sm.Add2SelectedList(1, 1, a);
		assertFalse(sm.isInSelectedList(a));
		assertFalse(sm.isInSelectedList(1));
		// Removing a shifts b down to index 0.
		assertSame(b, sm.getSelectedPath(0));
		sm.Add2SelectedList(1, 0, null);
		assertFalse(sm.isInSelectedList(null));
		assertEquals(1, sm.getCounts());
	}
}
