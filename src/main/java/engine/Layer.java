package engine;

/**
 * A drawing layer of the scene. Layers are drawn in index order, lowest first.
 */
public class Layer {
	public final int index;

	public Layer(int index) {
		this.index = index;
	}
}
