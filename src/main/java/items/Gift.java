package items;

/**
 * A gift a friend sent, as kept by the DataCollectionManager.
 */
public class Gift {
	public String id;
	public String gift;
	public String friend_id;
	public String friend_name;
}
