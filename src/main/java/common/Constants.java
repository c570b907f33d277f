/*
 * Holds the four compass directions as an enum for shared use.
 */
package common;

public class Constants
{
	public enum Direction
	{
		NORTH, EAST, SOUTH, WEST
	}
}
