/*
 * An ambulance, made by passing "ambulance" to the Vehicle constructor.
 */
package vehicles;

public class Ambulance extends Vehicle
{
	public Ambulance()
	{
		super("ambulance");
	}
}
