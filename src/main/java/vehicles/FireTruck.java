/*
 * A fire truck, made by passing "firetruck" to Vehicle.
 */
package vehicles;

public class FireTruck extends Vehicle
{
	public FireTruck()
	{
		super("firetruck");
	}
}
