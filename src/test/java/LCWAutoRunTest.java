/*
 * Checks that the GUI listener writes its settings straight into the static Constants: a period
 * such as "0.25s" becomes INTERVAL in milliseconds, and the protocol switch sets NEW_PROTOCOL.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.Constants;
import org.junit.jupiter.api.Test;

class LCWAutoRunTest {

	@Test
	void intervalAndProtocolFollowTheWindowsControls() {
		LCWAutoRun.guiListener.setPeriod("0.25s");
		assertEquals(250L, Constants.INTERVAL);
		LCWAutoRun.guiListener.setPeriod("2s");
		// "2s" is expected to leave the previous 250 ms in place.
		assertEquals(250L, Constants.INTERVAL);
		LCWAutoRun.guiListener.setPeriod("1s");
		assertEquals(1000L, Constants.INTERVAL);

		LCWAutoRun.guiListener.newProtocol(true);
		assertTrue(Constants.NEW_PROTOCOL);
		LCWAutoRun.guiListener.newProtocol(false);
		assertFalse(Constants.NEW_PROTOCOL);
	}
}
