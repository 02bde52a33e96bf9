package app.tree.node;

/**
 * An element of a tree grown by {@link app.tree.TreeBuilder}: a {@link TreeNode} or a
 * {@link LeafNode}.
 */
public interface TreeElement {
}
