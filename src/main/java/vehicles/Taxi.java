/*
 * A taxi, made by passing "taxi" to the Vehicle constructor.
 */
package vehicles;

public class Taxi extends Vehicle
{
	public Taxi()
	{
		super("taxi");
	}
}
