/*
 * Exercises MemoryTable over a three-row, two-column double array: its counts, its iterator, the
 * row view that getRow returns, and an empty table. The data array is shared with the table, so
 * writes through a row show up in data. JUnit makes a fresh instance for each test, so the change
 * to row 1 in one test does not reach another.
 */
package app.dataset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.junit.Test;

public class MemoryTableTest {

    private final double[][] data = { { 1, 10 }, { 2, 20 }, { 3, 30 } };
    /**
     * Null is passed for the int data, which the first test sees as hasIntData being false.
     */
    private final MemoryTable table = new MemoryTable(new int[] { 0, 2 }, data, null, "t");

    @Test
    public void holdsTheTableAndWalksItsRowsWithTheCursor() {
        assertEquals(2, table.getColumnCount());
        assertEquals(3, table.getRowCount());
        assertFalse(table.hasIntData());

        double sum = 0;
        int rows = 0;
        for (Iterator it = table.iterator(); it.hasNext();) {
            DataRow row = (DataRow) it.next();
            assertEquals(rows, row.getIndex());
            // Column 1 holds 10, 20 and 30, so the loop must total 60 over exactly 3 rows, each
            // row's index matching its place in the walk.
            sum += row.getValue(1);
            rows++;
        }
        assertEquals(3, rows);
        assertEquals(60, sum, 0);

        // a new iteration starts again at the first row
        assertEquals(1, ((DataRow) table.iterator().next()).getValue(0), 0);
    }

    @Test
    public void rowViewReadsAndWritesTheRowItPointsAt() {
        DataRow row = table.getRow(1);
        row.setValue(0, 5);
        assertEquals(5, data[1][0], 0);
        assertArrayEquals(new double[] { 5, 20 }, row.getValues(), 0);
        assertSame(table, row.getTable());

        // the view is shared: pointing the table at another row moves it
        table.getRow(2);
        // getRow hands back one shared row object and repoints it, so the row taken for index 1
        // now reads row 2's value 30.
        assertEquals(30, row.getValue(1), 0);
    }

    @Test
    public void emptyTableIteratesNothing() {
        // Zero rows with an empty int array: hasIntData is still true, and the iterator yields
        // nothing.
        MemoryTable empty = new MemoryTable(new int[] { 0 }, new double[0][], new int[0][], "e");
        assertTrue(empty.hasIntData());
        assertFalse(empty.iterator().hasNext());
    }
}
