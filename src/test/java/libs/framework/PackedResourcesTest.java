package libs.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackedResourcesTest {

	@Test
	public void readsRawAndZlibEntriesOfThePack() {
		SaveFiles.init(RuntimeEnvironment.getApplication());
		PackedResources pack = new PackedResources("ros.dat");

		// the campaign map is a PNG, stored raw
		byte[] png = pack.readEntry(6500, null, null);
		assertEquals('P', png[1]);
		assertEquals('N', png[2]);
		assertEquals('G', png[3]);

		// the string table is stored zlib-packed: it comes back whole, its offsets inside it
		int[] size = new int[1];
		byte[] strings = pack.readEntry(5004, new byte[4], size);
		DataReader r = new DataReader(strings, size[0]);
		int count = r.readShort();
		r.setPosition(2 + 4 * (count - 1));
		int last = r.readInt();
		assertTrue(2 + 4 * count + last <= size[0]);
		assertEquals(strings.length, size[0]);

		assertNull(pack.readEntry(1, null, null));
	}
}
