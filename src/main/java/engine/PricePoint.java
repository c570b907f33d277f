package engine;

/**
 * An in-app purchase: store product name, price in euro and the currency it gives.
 */
public class PricePoint {
	public String name;
	public String euroPrice;
	public long goldAmount;
	public long cashAmount;
}
