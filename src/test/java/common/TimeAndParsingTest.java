/*
 * Checks F's arithmetic on yyyyMMddHHmmss stamps, Alert deadlines, Timer restarts, the parsers'
 * fallback to a default, the number and duration formats shown on the HUD, and that F.getRandom
 * includes both of its bounds.
 */
package common;

import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.Test;

/** Time stamps (yyyyMMddHHmmss, local time), deadlines and the parsing rules the saved data rests on. */
public class TimeAndParsingTest {

	@Test
	public void stampArithmeticCarriesAcrossMinuteDayMonthAndYear() {
		// Subtracting 20 s from 00:00:10 on 1 January borrows through minute, hour, day, month and
		// year, giving 23:59:50 on 31 December.
		assertEquals(20231231235950L, F.reduceSeconds(20240101000010L, 20));
		// 2024 is a leap year, so one minute before 00:00:30 on 1 March is 29 February.
		assertEquals(20240229235930L, F.reduceSeconds(20240301000030L, 60));
		assertEquals(20240101115000L, F.reduceSeconds(20240101120000L, 600));
		// From 23:59:30 on 28 February to 00:00:30 on 1 March is all of 29 February plus 60 s:
		// 86400 + 60 = 86460.
		assertEquals(86460, F.getSecondsDiff(20240228235930L, 20240301000030L));
		// The difference is negative when the second stamp is earlier.
		assertEquals(-70, F.getSecondsDiff(20240101000100L, 20231231235950L));
		assertTrue("stamp 0 lies long before now", F.getSecondsDiff(0, F.getYYYYMMDDHHSS()) > 365L * 24 * 3600);
		long now = F.getYYYYMMDDHHSS();
		long diff = F.getSecondsDiff(now, F.getYYYYMMDDHHSS(90000));
		// The clock may tick between the two calls, so one second either way is allowed.
		assertTrue(diff >= 89999 && diff <= 90001);
	}

	@Test
	public void alertIsAWallClockDeadline() {
		Alert past = new Alert(F.getYYYYMMDDHHSS(-30));
		assertTrue(past.isExpired());
		assertEquals(0, past.getTimeLeftSeconds());

		Alert alert = Alert.setRelativeExpirationSeconds(3600);
		assertFalse(alert.isExpired());
		assertTrue(alert.getTimeLeftSeconds() >= 3599 && alert.getTimeLeftSeconds() <= 3600);
		// speedUpSeconds brings the deadline closer: 3600 - 3000 leaves about 600 s.
		alert.speedUpSeconds(3000);
		assertTrue(alert.getTimeLeftSeconds() >= 599 && alert.getTimeLeftSeconds() <= 600);
		alert.speedUpSeconds(600);
		assertTrue(alert.isExpired());
		assertEquals(alert.getExpirationTimeStamp().longValue(), new Alert(alert.getExpirationTimeStamp()).getExpirationTimeStamp().longValue());
	}

	@Test
	public void timerCountsFromConstructionUntilRestarted() throws InterruptedException {
		Timer timer = new Timer();
		Thread.sleep(120);
		assertTrue(timer.getProgressMillis() >= 100);
		timer.start();
		// start() resets the count, so the 120 ms slept earlier no longer count.
		assertTrue(timer.getProgressMillis() < 100);
		assertEquals(0, timer.getProgressSeconds());
	}

	@Test
	public void parsingFallsBackToTheDefault() {
		assertEquals(5, F.toInt(null, 5));
		assertEquals(5, F.toInt("", 5));
		assertEquals(5, F.toInt("null", 5));
		assertEquals(5, F.toInt("3x", 5));
		assertEquals(7, F.toInt(" 7 ", 5));
		assertEquals(-2, F.toInt("-2", 5));
		// The cast selects the overload with a boxed default, which can return null.
		assertNull(F.toInt("null", (Integer) null));
		assertEquals(20240101120000L, F.toLong("20240101120000", 0));
		// A number beyond the range of a long falls back to the default.
		assertEquals(0, F.toLong("99999999999999999999", 0));
		assertEquals(1.5, F.toDouble("1.5", 0), 0);
		assertEquals(0, F.toDouble(null, 0), 0);
	}

	@Test
	public void formatsForTheHud() {
		// The US locale fixes the grouping separator to a comma.
		Locale.setDefault(Locale.US);
		assertEquals("1,234,567", F.numberFormat(1234567, false));
		assertEquals("100,000", F.numberFormat(100000, true));
		assertEquals("1.23M", F.numberFormat(1234567, true));
		assertEquals("2B", F.numberFormat(2000000000L, true));
		// 3900 s is 1 h 5 min; seconds are left out once hours are shown.
		assertEquals("1h 05m", F.timeFormat(3900));
		// Only the two largest units appear, so the 59 s are dropped.
		assertEquals("2d 03h", F.timeFormat(2 * 86400 + 3 * 3600 + 59));
		assertEquals("4m 09s", F.timeFormat(249));
		// A negative duration is shown as zero.
		assertEquals("0s", F.timeFormat(-5));
	}

	@Test
	public void randomBoundsAreInclusive() {
		boolean low = false, high = false;
		for (int i = 0; i < 500; i++) {
			int r = F.getRandom(1, 3);
			assertTrue(r >= 1 && r <= 3);
			low |= r == 1;
			high |= r == 3;
		}
		// Missing either end in 500 draws has a chance of (2/3)^500, so both ends are reached.
		assertTrue(low && high);
		assertEquals(4, F.getRandom(4, 4));
	}
}
