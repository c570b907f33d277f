/*
 * A police car, made by passing "policecar" to Vehicle.
 */
package vehicles;

public class PoliceCar extends Vehicle
{
	public PoliceCar()
	{
		super("policecar");
	}
}
