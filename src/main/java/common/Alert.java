/*
 * Holds a deadline as a local yyyyMMddHHmmss stamp. The time left is the gap between the current
 * stamp and the deadline, measured through F. Speeding up moves the deadline earlier.
 */
package common;

/**
 * Wall-clock deadline held as a yyyyMMddHHmmss time stamp.
 */
public class Alert
{
	private long expirationTimeStamp;

	public Alert(long expirationTimeStamp)
	{
		this.expirationTimeStamp = expirationTimeStamp;
	}

	public static Alert setRelativeExpirationSeconds(long seconds)
	{
		return new Alert(F.getYYYYMMDDHHSS(seconds));
	}

	public Long getExpirationTimeStamp()
	{
		return expirationTimeStamp;
	}

	public long getTimeLeftSeconds()
	{
		// The difference is negative once the deadline has passed, so it is clamped to 0;
		// isExpired then turns true exactly at the deadline.
		return Math.max(0, F.getSecondsDiff(F.getYYYYMMDDHHSS(), expirationTimeStamp));
	}

	public boolean isExpired()
	{
		return getTimeLeftSeconds() <= 0;
	}

	public void speedUpSeconds(long seconds)
	{
		expirationTimeStamp = F.reduceSeconds(expirationTimeStamp, seconds);
	}
}
