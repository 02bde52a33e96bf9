/*
 * Checks the PairedArraySorter sorts that reorder a second array in step with the keys: double
 * keys with int values, int keys with objects, whole rows by one column, and a values array
 * shorter than its keys.
 */
package app.sort;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class PairedArraySorterTest {

    @Test
    public void sortsKeysTogetherWithTheirValues() {
        Random random = new Random(7);
        // short ranges use insertion sort, long ones (over 40) a median of medians
        for (int n : new int[] { 0, 1, 6, 7, 30, 200 }) {
            double[] keys = new double[n];
            int[] vals = new int[n];
            for (int i = 0; i < n; i++) {
                keys[i] = random.nextInt(10);
                // Each value encodes its key times 1000 plus its index, e.g. key 4 at index 12
                // gives 4012, so after sorting value/1000 must equal the key beside it. Keys come
                // from only 10 values, so ties occur.
                vals[i] = (int) keys[i] * 1000 + i;
            }
            double[] sorted = keys.clone();
            Arrays.sort(sorted);

            PairedArraySorter.sortDoublesWithInts(keys, vals);

            assertArrayEquals(sorted, keys, 0);
            for (int i = 0; i < n; i++) {
                assertEquals(keys[i], vals[i] / 1000, 0);
            }
        }
    }

    @Test
    public void sortsObjectsByIntKeys() {
        int[] keys = { 3, 1, 2, 1 };
        Object[] vals = { "c", "a", "b", "a" };
        PairedArraySorter.sortIntsWithObjects(keys, vals);
        assertArrayEquals(new int[] { 1, 1, 2, 3 }, keys);
        // The two keys of 1 carry equal objects, so the check holds whichever order the ties end
        // in.
        assertArrayEquals(new Object[] { "a", "a", "b", "c" }, vals);
    }

    @Test
    public void sortsRowsByAColumn() {
        double[] r1 = { 1, 9 }, r2 = { 2, 3 }, r3 = { 3, 5 };
        double[][] rows = { r1, r2, r3 };
        // Column 1 holds 9, 3 and 5, so sorting ascending by it gives r2, r3, r1.
        PairedArraySorter.sortRowsByColumn(rows, 1);
        assertArrayEquals(new double[][] { r2, r3, r1 }, rows);
    }

    @Test
    public void shorterValuesLeaveBothArraysAsFarAsTheSortGot() {
        int[] keys = { 2, 1, 0 };
        int[] vals = { 20 };
        // The call must return without throwing, even though vals is shorter than keys.
        PairedArraySorter.sortIntsWithInts(keys, vals);
        // the first swap of keys happens, the swap of values fails and ends the sort quietly
        assertArrayEquals(new int[] { 1, 2, 0 }, keys);
    }
}
