/*
 * Grows decision trees with TreeBuilder on a generated table and checks them by routing each row
 * to its leaf and recounting the target values of the rows there. route follows a numeric split to
 * child 0 for a missing value, 1 for a value at or below the split and 2 above it, and a
 * categorical split to the child numbered by the category. height, describe and assertAboveMinimum
 * walk a finished tree. The tests cover MODE_HISTOGRAM, MODE_MEAN and MODE_COUNT leaves, a window
 * over two target columns, seeding, and the limits on depth and node size.
 */
package app.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

import app.dataset.MemoryTable;
import app.tree.node.LeafNode;
import app.tree.node.TreeElement;
import app.tree.node.TreeNode;

public class TreeBuilderTest {

    /**
     * Columns: a numeric feature (with some missing values), a feature of 3 categories, then
     * the targets: a class of 2 categories decided by the features, and a 0/1 flag.
     */
    private static MemoryTable table(int rows, long seed) {
        Random random = new Random(seed);
        double[][] data = new double[rows][];
        for (int i = 0; i < rows; i++) {
            // About one row in ten gets Double.MAX_VALUE, which route treats as missing and sends
            // to child 0.
            double x = random.nextInt(10) == 0 ? Double.MAX_VALUE : random.nextDouble() * 100;
            int c = random.nextInt(3);
            // The class is 1 when x is present and above 50, or when the category is 2: x 70 with
            // c 0 gives 1, a missing x with c 1 gives 0, so both features bear on it.
            int cls = (x != Double.MAX_VALUE && x > 50) || c == 2 ? 1 : 0;
            data[i] = new double[] { x, c, cls, random.nextInt(2) };
        }
        // Attribute types: 0 marks the numeric column and a positive value a categorical one (3
        // categories for the feature, 2 for each target); route tests for > 0 to tell them apart.
        return new MemoryTable(new int[] { 0, 3, 2, 2 }, data, null, "t");
    }

    private static TreeBuilder builder(MemoryTable table, byte mode, int window, int depth, int minSize) {
        // The fixed seed 42 lets theSameSeedGrowsTheSameTrees compare two separate builders tree
        // for tree.
        TreeBuilder builder = new TreeBuilder(42, mode);
        builder.setTable(table);
        // The window is the number of target columns the leaf checks below expect at the end of
        // the table: 1 uses only column 3, 2 uses columns 2 and 3.
        builder.setWindow(window);
        builder.setDepth(depth);
        builder.setMinSize(minSize);
        return builder;
    }

    /** The leaf a row falls into. */
    private static LeafNode route(TreeElement tree, MemoryTable table, int row, Set<Integer> usedOnPath) {
        TreeElement current = tree;
        while (current instanceof TreeNode) {
            TreeNode node = (TreeNode) current;
            double val = table.getRow(row).getValue(node.attribute);
            if (table.getAttributes()[node.attribute] > 0) {
                // A categorical attribute may be split at most once along a path; the caller
                // passes a fresh set for each row.
                assertTrue("categorical attribute split twice on a path", usedOnPath.add(node.attribute));
                current = node.getChild((int) val);
            } else {
                // A missing value is tested first, since Double.MAX_VALUE would otherwise always
                // land above the split in child 2.
                current = node.getChild(val == Double.MAX_VALUE ? 0 : val <= node.splitValue ? 1 : 2);
            }
        }
        return (LeafNode) current;
    }

    private static int height(TreeElement element) {
        if (!(element instanceof TreeNode)) {
            return 0;
        }
        int max = 0;
        // Height counts split levels: a lone leaf is 0 and a root with only leaf children is 1, so
        // height(tree) <= 4 allows at most four levels of splits.
        for (TreeElement child : ((TreeNode) element).children) {
            max = Math.max(max, height(child));
        }
        return max + 1;
    }

    private static Map<LeafNode, List<Integer>> rowsPerLeaf(TreeElement tree, MemoryTable table) {
        Map<LeafNode, List<Integer>> leaves = new HashMap<>();
        for (int r = 0; r < table.getRowCount(); r++) {
            LeafNode leaf = route(tree, table, r, new HashSet<>());
            assertNotNull("row " + r + " reaches no leaf", leaf);
            // Grouping rows by the leaf they reach lets each leaf's count and statistics be
            // recomputed from its own rows.
            leaves.computeIfAbsent(leaf, k -> new ArrayList<>()).add(r);
        }
        return leaves;
    }

    @Test
    public void histogramLeavesHoldTheClassSharesOfTheirRows() {
        MemoryTable table = table(300, 1);
        TreeElement[] trees = builder(table, TreeBuilder.MODE_HISTOGRAM, 1, 4, 10).buildTables(3);

        assertEquals(3, trees.length);
        for (TreeElement tree : trees) {
            assertTrue(tree instanceof TreeNode);
            assertTrue(height(tree) <= 4);
            for (Map.Entry<LeafNode, List<Integer>> e : rowsPerLeaf(tree, table).entrySet()) {
                LeafNode leaf = e.getKey();
                List<Integer> rows = e.getValue();
                assertEquals(rows.size(), leaf.count);
                double ones = 0;
                for (int r : rows) {
                    ones += table.getRow(r).getValue(3);
                }
                assertEquals(2, leaf.histogram.length);
                // With one 0/1 target, histogram[1] is the share of ones, e.g. 3 ones in 12 rows
                // give 0.25, and the two shares sum to 1.
                assertEquals(ones / rows.size(), leaf.histogram[1], 1e-9);
                assertEquals(1, leaf.histogram[0] + leaf.histogram[1], 1e-9);
            }
        }
    }

    @Test
    public void histogramOverAWindowCountsEachTargetColumn() {
        MemoryTable table = table(200, 2);
        TreeElement tree = builder(table, TreeBuilder.MODE_HISTOGRAM, 2, 2, 5).buildTables(1)[0];

        for (Map.Entry<LeafNode, List<Integer>> e : rowsPerLeaf(tree, table).entrySet()) {
            double ones = 0;
            for (int r : e.getValue()) {
                // With two target columns each row adds both flags, so histogram[1] is ones per
                // row over both and the bins sum to 2; e.g. 10 rows with 6 ones in column 2 and 4
                // in column 3 give 1.0.
                ones += table.getRow(r).getValue(2) + table.getRow(r).getValue(3);
            }
            LeafNode leaf = e.getKey();
            assertEquals(ones / e.getValue().size(), leaf.histogram[1], 1e-9);
            assertEquals(2, leaf.histogram[0] + leaf.histogram[1], 1e-9);
        }
    }

    @Test
    public void meanLeavesHoldTheTargetMeanAndNodesStayAboveTheMinimumSize() {
        MemoryTable table = table(250, 3);
        TreeElement tree = builder(table, TreeBuilder.MODE_MEAN, 1, 10, 20).buildTables(1)[0];

        int rows = 0;
        for (Map.Entry<LeafNode, List<Integer>> e : rowsPerLeaf(tree, table).entrySet()) {
            double sum = 0;
            for (int r : e.getValue()) {
                sum += table.getRow(r).getValue(3);
            }
            assertEquals(sum / e.getValue().size(), e.getKey().mean, 1e-9);
            rows += e.getValue().size();
        }
        // Every one of the 250 rows must reach exactly one leaf.
        assertEquals(250, rows);
        assertAboveMinimum(tree, table, 20);
    }

    private static int assertAboveMinimum(TreeElement element, MemoryTable table, int minSize) {
        if (element instanceof LeafNode) {
            return ((LeafNode) element).count;
        }
        int rows = 0;
        for (TreeElement child : ((TreeNode) element).children) {
            rows += assertAboveMinimum(child, table, minSize);
        }
        // Each split node must have held more rows than minSize, counted as the sum of its leaves'
        // counts, so with minSize 20 a node of exactly 20 rows has to stay a leaf.
        assertTrue("a node of " + rows + " rows was split", rows > minSize);
        return rows;
    }

    @Test
    public void countLeavesHoldTheShareOfEachTargetAtOne() {
        MemoryTable table = table(150, 4);
        TreeElement tree = builder(table, TreeBuilder.MODE_COUNT, 2, 3, 10).buildTables(1)[0];

        for (Map.Entry<LeafNode, List<Integer>> e : rowsPerLeaf(tree, table).entrySet()) {
            double first = 0, second = 0;
            for (int r : e.getValue()) {
                first += table.getRow(r).getValue(2);
                second += table.getRow(r).getValue(3);
            }
            int n = e.getValue().size();
            LeafNode leaf = e.getKey();
            // In count mode histogram[i] is the share of ones in target column i and mean is their
            // sum, e.g. shares 0.4 and 0.5 give a mean of 0.9.
            assertEquals(first / n, leaf.histogram[0], 1e-9);
            assertEquals(second / n, leaf.histogram[1], 1e-9);
            assertEquals((first + second) / n, leaf.mean, 1e-9);
        }
    }

    @Test
    public void theSameSeedGrowsTheSameTrees() {
        MemoryTable table = table(200, 5);
        TreeElement[] a = builder(table, TreeBuilder.MODE_MEAN, 1, 4, 5).buildTables(4);
        TreeElement[] b = builder(table, TreeBuilder.MODE_MEAN, 1, 4, 5).buildTables(4);
        boolean differ = false;
        for (int i = 0; i < a.length; i++) {
            assertEquals(describe(a[i]), describe(b[i]));
            // Within one build the trees must not all be alike, while the shared seed keeps the
            // two builds equal tree for tree.
            differ |= i > 0 && !describe(a[i]).equals(describe(a[0]));
        }
        assertTrue("the trees of one build should differ", differ);
    }

    private static String describe(TreeElement element) {
        if (element instanceof LeafNode) {
            return "(" + ((LeafNode) element).count + ":" + ((LeafNode) element).mean + ")";
        }
        TreeNode node = (TreeNode) element;
        // Holds the attribute, split value and children recursively down to each leaf's count and
        // mean, so equal strings mean equal trees.
        StringBuilder s = new StringBuilder("[" + node.attribute + "@" + node.splitValue);
        for (TreeElement child : node.children) {
            s.append(' ').append(describe(child));
        }
        return s.append(']').toString();
    }

    @Test
    public void depthIsCappedByTheColumnsAndOneLevelOrTooFewRowsGrowNoTree() {
        MemoryTable table = table(50, 6);
        TreeBuilder builder = builder(table, TreeBuilder.MODE_MEAN, 1, 99, 5);
        // Asking for depth 99 on a four-column table leaves a depth of 4.
        assertEquals(4, builder.getDepth());

        // Depth 1 yields a null tree, and so does minSize 50 on a 50-row table, since a node is
        // split only with more rows than minSize.
        assertNull(builder(table, TreeBuilder.MODE_MEAN, 1, 1, 5).buildTables(1)[0]);
        assertNull(builder(table, TreeBuilder.MODE_MEAN, 1, 3, 50).buildTables(1)[0]);
    }
}
