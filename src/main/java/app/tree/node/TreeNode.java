package app.tree.node;

/**
 * An inner node of a tree: it splits its rows on one attribute.  For a numeric attribute child 0
 * holds the missing values, child 1 the values up to the split value and child 2 the greater
 * ones; for an alphanumeric attribute each child is keyed by its category value.
 */
public class TreeNode implements TreeElement {

	/** The attribute split on, or -1 while none is chosen. */
	public int attribute = -1;

	/** Values up to this one go to child 1, greater ones to child 2. */
	public double splitValue;

	/** The children that are set, in the order they were set; never holds null. */
	public TreeElement[] children = new TreeElement[0];

	/** The key of each child, at the same position. */
	private int[] keys = new int[0];

	private boolean complete;


	/**
	 * Starts a new fork, dropping any children.
	 * @param size	The number of child keys the fork expects.
	 */
	public void initFork(int size)
	{
		children = new TreeElement[0];
		keys = new int[0];
		complete = false;
	}

	/**
	 * Sets the child under a key, replacing one already set under it.
	 */
	public void setChild(int key, TreeElement child)
	{
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] == key) { children[i] = child; return; }
		}
		int n = keys.length;
		int[] newKeys = new int[n + 1];
		TreeElement[] newChildren = new TreeElement[n + 1];
		System.arraycopy(keys, 0, newKeys, 0, n);
		System.arraycopy(children, 0, newChildren, 0, n);
		newKeys[n] = key;
		newChildren[n] = child;
		keys = newKeys;
		children = newChildren;
	}

	/**
	 * @return The child under the key, or null if none is set.
	 */
	public TreeElement getChild(int key)
	{
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] == key) { return children[i]; }
		}
		return null;
	}

	/**
	 * Marks the node as split.
	 */
	public void complete()
	{
		complete = true;
	}
}
