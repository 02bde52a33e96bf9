import app.dataset.MemoryTable;
import app.tree.TreeBuilder;
import app.tree.node.LeafNode;
import app.tree.node.TreeElement;
import app.tree.node.TreeNode;

/**
 * Fills a small table (temperature, outlook of 3 kinds, and whether a game was played), grows a
 * decision tree with histogram leaves from it and prints the tree.
 * Run after `mvn -B compile`: java -cp target/classes example/GrowTree.java
 */
public class GrowTree {

    static final String[] OUTLOOK = { "sunny", "overcast", "rain" };

    public static void main(String[] args) {
        double[][] data = {
            { 85, 0, 0 }, { 80, 0, 0 }, { 83, 1, 1 }, { 70, 2, 1 }, { 68, 2, 1 }, { 65, 2, 0 },
            { 64, 1, 1 }, { 72, 0, 0 }, { 69, 0, 1 }, { 75, 2, 1 }, { 75, 0, 1 }, { 72, 1, 1 },
            { 81, 1, 1 }, { 71, 2, 0 }, { 90, 0, 0 }, { 62, 1, 1 }, { 77, 2, 1 }, { 88, 0, 0 },
        };
        // column types: 0 is numeric, n > 0 is a category of n values
        MemoryTable table = new MemoryTable(new int[] { 0, 3, 2 }, data, null, "weather");

        TreeBuilder builder = new TreeBuilder(7, TreeBuilder.MODE_HISTOGRAM);
        builder.setTable(table);
        builder.setDepth(3);
        builder.setMinSize(3);
        TreeElement tree = builder.buildTables(1)[0];

        print(tree, "", "root");
    }

    static void print(TreeElement element, String indent, String label) {
        if (element instanceof LeafNode) {
            LeafNode leaf = (LeafNode) element;
            System.out.printf("%s%s -> played %.0f%% of %d days%n", indent, label, leaf.histogram[1] * 100, leaf.count);
            return;
        }
        TreeNode node = (TreeNode) element;
        System.out.println(indent + label);
        for (int key = 0; key <= 3; key++) {
            TreeElement child = node.getChild(key);
            if (child == null) {
                continue;
            }
            String branch = node.attribute == 1 ? "outlook = " + OUTLOOK[key]
                : key == 0 ? "temperature missing"
                : (key == 1 ? "temperature <= " : "temperature > ") + node.splitValue;
            print(child, indent + "  ", branch);
        }
    }
}
