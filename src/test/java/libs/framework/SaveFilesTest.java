/*
 * Writes one value of each kind with DataWriter and stores it through SaveFiles. It reads the
 * values back in the same order, then deletes the file and checks that it is gone. This runs once
 * under a temporary folder and once with a null dir.
 */
package libs.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveFilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void roundTrip(String dir) {
		DataWriter w = new DataWriter();
		w.writeInt(-70000);
		w.writeShort(-1);
		// 200 does not fit a signed byte, so the read masks with 0xFF to get 200 back.
		w.writeByte(200);
		w.writeBoolean(true);
		// The non-ASCII letter checks that the string's encoding survives the round trip.
		w.writeString("Sir Ådne");
		SaveFiles.writeFile(w, dir, "data/options.dat");
		assertTrue(SaveFiles.exists(dir, "data/options.dat"));

		DataReader r = SaveFiles.readFile(dir, "data/options.dat");
		assertEquals(w.size(), r.length());
		assertEquals(-70000, r.readInt());
		assertEquals(-1, r.readShort());
		assertEquals(200, r.readByte() & 0xFF);
		assertTrue(r.readBoolean());
		assertEquals("Sir Ådne", r.readString());
		// Zero means the file holds no bytes beyond the values written.
		assertEquals(0, r.available());

		SaveFiles.deleteFile(dir, "data/options.dat");
		assertFalse(SaveFiles.exists(dir, "data/options.dat"));
		assertNull(SaveFiles.readFile(dir, "data/options.dat"));
	}

	@Test
	public void writtenValuesReadBackUnderAStorageDir() throws Exception {
		SaveFiles.init(RuntimeEnvironment.getApplication());
		File dir = tmp.newFolder("data");
		roundTrip(dir.getAbsolutePath());
		// The "data/" part of the name makes a subfolder inside the temporary folder.
		assertTrue(new File(dir, "data").isDirectory());
	}

	@Test
	public void withoutStorageDirFilesGoToTheAppFolder() {
		SaveFiles.init(RuntimeEnvironment.getApplication());
		roundTrip(null);
	}
}
