/*
 * Tests reading a device script from CSV. The third cell of the first row gives how many rows each
 * device gets. Each "Device" row starts a block keyed by its third cell, and the next row's cells
 * from the third column on count as that device's channels. Each "Step" row's non-blank values
 * from the third column fill one row, sized one more than the channel count and padded with nulls.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptReadHelperTest {

	static final String SCRIPT = "Rows,,2\n"
			+ "Device,,192.168.50.10\n"
			+ ",,CH1,CH2,CH3\n"
			+ "Step,1,1,2,3\n"
			+ "Step,2,4,,5\n"
			+ ",note,,\n"
			+ "Device,,192.168.50.11\n"
			+ "Board,,B1,B2\n"
			+ "Step,1,6,7\n"
			+ "Step,2,0,1\n";

	@TempDir
	Path dir;

	@Test
	@SuppressWarnings("unchecked")
	void readsOneBlockPerDeviceWithItsChannelCount() throws Exception {
		Path csv = Files.writeString(dir.resolve("script.csv"), SCRIPT);
		ScriptReadHelper helper = new ScriptReadHelper(csv.toString());
		AtomicInteger told = new AtomicInteger();
		helper.setOnDataReadyListener(told::incrementAndGet);

		HashMap<String, String[][]> map = helper.startRead();

		// The ready listener fires once for the whole read, not once per device.
		assertEquals(1, told.get());
		assertEquals(2, map.size());
		assertEquals(3, helper.getChannel().get("192.168.50.10"));
		assertEquals(2, helper.getChannel().get("192.168.50.11"));
		String[][] first = map.get("192.168.50.10");
		assertArrayEquals(new String[] { "1", "2", "3", null }, first[0]);
		// The blank cell is skipped, so the row's values stay packed to the left.
		assertArrayEquals(new String[] { "4", "5", null, null }, first[1]);
		String[][] second = map.get("192.168.50.11");
		assertArrayEquals(new String[][] { { "6", "7", null }, { "0", "1", null } }, second);
	}

	@Test
	void aScriptThatCannotBeReadGivesNoDevices() throws Exception {
		// A missing file gives an empty map rather than an exception.
		assertTrue(new ScriptReadHelper(dir.resolve("missing.csv").toString()).startRead().isEmpty());

		// More rows than the count in the script's first row.
		Path csv = Files.writeString(dir.resolve("script.csv"), SCRIPT.replace("Rows,,2", "Rows,,1"));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> new ScriptReadHelper(csv.toString()).startRead());
	}
}
