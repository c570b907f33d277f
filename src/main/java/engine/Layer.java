package engine;

/**
 * A drawing layer of the scene. Layers are drawn in index order, lowest first.
 */
public class Layer {
	public final int index;
	public final String name;

	public Layer(int index, String name) {
		this.index = index;
		this.name = name;
	}
}
