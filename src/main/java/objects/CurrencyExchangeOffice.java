package objects;

/**
 * Exchanges the city's cash into gold: its profit is gold (profitGold in its definition).
 */
public class CurrencyExchangeOffice extends Commercial
{
	public static final String KEY = "currency_exchange_office";

	public CurrencyExchangeOffice(Integer id, int state)
	{
		super(id, KEY, state);
	}
}
