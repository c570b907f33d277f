/*
 * A driving Santa, made by passing "santa" to Vehicle.
 */
package vehicles;

public class SantaDriving extends Vehicle
{
	public SantaDriving()
	{
		super("santa");
	}
}
