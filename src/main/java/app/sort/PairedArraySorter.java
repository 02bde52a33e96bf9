/*
 * Sorts primitive key arrays in ascending order while keeping a second array aligned with them,
 * and sorts the rows of a two-dimensional double array by one column. Each public whole-array call
 * passes the full length to a recursive range sorter for that exact pair of element types. The
 * range sorter picks a pivot with the median helper for its key type, partitions the range, and
 * recurses into the parts strictly below and strictly above the pivot. Every key swap is followed
 * at once by the same swap in the value array, so vals[i] stays attached to keys[i] throughout,
 * and vals must be at least as long as the sorted range. Equal keys, and so their paired values,
 * may come out in any relative order.
 */
package app.sort;

/**
 * Sorts a key array in ascending order (three-way quicksort, insertion sort for short ranges)
 * and applies every swap to a parallel value array as well.
 * Any error thrown while sorting a range is swallowed; the range is then left as far as it got.
 */
public class PairedArraySorter {

    /**
     * Whole-array entry point. It reads keys.length outside any try block, so a null keys array
     * throws NullPointerException to the caller. An empty array reaches the range sorter with
     * length zero and is returned unchanged.
     */
    public static void sortIntsWithObjects(int[] keys, Object[] vals) {
        sortRangeIntsWithObjects(0, keys.length, keys, vals);
    }

    /**
     * Same entry pattern with double values. vals is reordered in step with keys and must cover
     * indices 0 to keys.length - 1.
     */
    public static void sortIntsWithDoubles(int[] keys, double[] vals) {
        sortRangeIntsWithDoubles(0, keys.length, keys, vals);
    }

    /**
     * Delegates to the public range sorter for int keys and float values over [0, keys.length).
     */
    public static void sortIntsWithFloats(int[] keys, float[] vals) {
        sortRangeIntsWithFloats(0, keys.length, keys, vals);
    }

    /**
     * Double keys are compared with Java primitive operators, so -0.0 and 0.0 count as equal keys
     * and may end up in either order.
     */
    public static void sortDoublesWithInts(double[] keys, int[] vals) {
        sortRangeDoublesWithInts(0, keys.length, keys, vals);
    }

    /**
     * Each boolean flag ends up at whatever index its double key is moved to.
     */
    public static void sortDoublesWithBooleans(double[] keys, boolean[] vals) {
        sortRangeDoublesWithBooleans(0, keys.length, keys, vals);
    }

    /**
     * Float keys paired with boolean flags, sorted over the full length of keys.
     */
    public static void sortFloatsWithBooleans(float[] keys, boolean[] vals) {
        sortRangeFloatsWithBooleans(0, keys.length, keys, vals);
    }

    /**
     * Both arrays hold doubles, but only keys is ever compared. vals moves purely through the
     * swaps made on keys.
     */
    public static void sortDoublesWithDoubles(double[] keys, double[] vals) {
        sortRangeDoublesWithDoubles(0, keys.length, keys, vals);
    }

    /**
     * Float keys with int values. The range sorter holds the pivot as a double, and every float
     * widens exactly to double, so the ordering matches float comparison.
     */
    public static void sortFloatsWithInts(float[] keys, int[] vals) {
        sortRangeFloatsWithInts(0, keys.length, keys, vals);
    }

    /**
     * Int keys and int values. Only keys decides the order; vals is never compared.
     */
    public static void sortIntsWithInts(int[] keys, int[] vals) {
        sortRangeIntsWithInts(0, keys.length, keys, vals);
    }

    /**
     * Routes to the public sortRangeIntsWithShorts over the full key length.
     */
    public static void sortIntsWithShorts(int[] keys, short[] vals) {
        sortRangeIntsWithShorts(0, keys.length, keys, vals);
    }

    /**
     * Treats data[r][col] as the key of row r and moves whole row references, so each inner array
     * keeps its own contents. data.length is read before any try block, so a null outer array
     * throws to the caller.
     */
    public static void sortRowsByColumn(double[][] data, int col) {
        sortRangeRowsByColumn(0, data.length, data, col);
    }

    // -----------------------------------------------------------------------
    // INT ARRAY PRIVATE HELPERS
    // -----------------------------------------------------------------------
    private static int medianIndexOfInts(int[] arr, int a, int b, int c) {
        // Returns whichever of the three indices holds the middle value, not the value itself.
        // Trace x=5, y=2, z=9: x<y fails, y>z fails and x>z fails, so a is returned, and 5 is the
        // median. Trace x=1, y=3, z=2: x<y holds, y<z fails and x<z holds, so c is returned. With
        // ties it still returns an index that holds a median value.
        int x = arr[a], y = arr[b], z = arr[c];
        int m;
        // This branch handles x below y. The median is y if z is above it; otherwise it is the
        // larger of x and z.
        if (x < y) {
            if (y < z) m = b;
            else if (x < z) m = c;
            else m = a;
        } else {
            // This branch handles x at or above y, as a mirror image. It picks y if y is above z;
            // otherwise it picks the smaller of x and z.
            if (y > z) m = b;
            else if (x > z) m = c;
            else m = a;
        }
        return m;
    }

    /**
     * Sorts the half-open range [fromIndex, toIndex) of keys and mirrors each move in vals. A
     * range of length zero or one falls through the insertion-sort branch without any swap.
     */
    private static void sortRangeIntsWithObjects(int fromIndex, int toIndex, int[] keys, Object[] vals) {
        int len = toIndex - fromIndex;
        try {
            // Short ranges use insertion sort. The inner loop stops as soon as keys[j - 1] >
            // keys[j] is false, so equal keys are never swapped here. Trace keys [3, 1, 2] with
            // vals [A, B, C]: at i=1 one swap gives [1, 3, 2] / [B, A, C]; at i=2 one swap gives
            // [1, 2, 3] / [B, C, A], then the loop stops because 1 > 2 fails.
            if (len < 7) {
                for (int i = fromIndex + 1; i < toIndex; i++)
                    for (int j = i; j > fromIndex && keys[j - 1] > keys[j]; j--) {
                        int tk = keys[j]; keys[j] = keys[j - 1]; keys[j - 1] = tk;
                        Object tv = vals[j]; vals[j] = vals[j - 1]; vals[j - 1] = tv;
                    }
                // Nothing else to do for a short range; the partition code below assumes at least
                // 7 keys.
                return;
            }
            // Plain middle index. For a range of exactly 7 keys this becomes the pivot position,
            // since neither the insertion branch nor the median branch applies.
            int m = (fromIndex + toIndex) / 2;
            if (len > 7) {
                // For more than 7 keys, the pivot is the median of the first, middle and last
                // entries.
                int l = fromIndex, n = toIndex - 1;
                // Above 40 keys, each of the three samples is itself a median of three entries
                // spaced len / 8 apart. For fromIndex 0 and len 100: s = 12, l is the median of 0,
                // 12 and 24, m is the median of 38, 50 and 62, and n is the median of 75, 87 and
                // 99. The pivot is then the median of those three.
                if (len > 40) {
                    int s = len / 8;
                    l = medianIndexOfInts(keys, l, l + s, l + 2 * s);
                    m = medianIndexOfInts(keys, m - s, m, m + s);
                    n = medianIndexOfInts(keys, n - 2 * s, n - s, n);
                }
                m = medianIndexOfInts(keys, l, m, n);
            }
            // The pivot value is copied out because the entry at m can be swapped away during
            // partitioning. All comparisons use this fixed copy.
            int v = keys[m];
            // While the loop runs, these invariants hold: [fromIndex, a) equals v, [a, b) is below
            // v, (c, d] is above v, and (d, toIndex - 1] equals v. b and c scan inward until they
            // cross.
            int a = fromIndex, b = a, c = toIndex - 1, d = c;
            while (true) {
                // The left scan passes over keys at or below v. Any key equal to v is first
                // swapped down to position a, which grows the left equal block.
                while (b <= c && keys[b] <= v) {
                    if (keys[b] == v) {
                        int tk = keys[a]; keys[a] = keys[b]; keys[b] = tk;
                        Object tv = vals[a]; vals[a] = vals[b]; vals[b] = tv;
                        a++;
                    }
                    b++;
                }
                // The right scan mirrors the left one. It stops at a key below v and parks any key
                // equal to v at position d.
                while (c >= b && keys[c] >= v) {
                    if (keys[c] == v) {
                        int tk = keys[c]; keys[c] = keys[d]; keys[d] = tk;
                        Object tv = vals[c]; vals[c] = vals[d]; vals[d] = tv;
                        d--;
                    }
                    c--;
                }
                // Once the scans have crossed, b is c + 1 and every key in the range has been
                // classified.
                if (b > c) break;
                // Both scans stopped on misplaced keys: keys[b] is above v and keys[c] is below
                // it. One exchange fixes both, and both pointers advance.
                int tk = keys[b]; keys[b] = keys[c]; keys[c] = tk;
                Object tv = vals[b]; vals[b] = vals[c]; vals[c] = tv;
                b++; c--;
            }
            int s, t;
            // Moves the left equal block next to the lesser block by exchanging only the shorter
            // of the two stretches. With fromIndex 0, a = 2 and b = 5: s = 2, so positions 0 and 1
            // trade with 3 and 4. That leaves the three lesser keys at 0 to 2 and the equal keys
            // at 3 and 4.
            s = Math.min(a - fromIndex, b - a);
            int i = fromIndex, j = b - s;
            while (s-- > 0) {
                int tk = keys[i]; keys[i] = keys[j]; keys[j] = tk;
                Object tv = vals[i]; vals[i] = vals[j]; vals[j] = tv;
                i++; j++;
            }
            // Does the same on the right: the greater block [b, d] and the equal tail trade their
            // shorter stretch. With toIndex 10, b = 5 and d = 7: s = 2, so positions 5 and 6 trade
            // with 8 and 9. Equals then sit at 5 and 6, and the three greater keys at 7 to 9.
            s = Math.min(d - c, toIndex - 1 - d);
            i = b; j = toIndex - s;
            while (s-- > 0) {
                int tk = keys[i]; keys[i] = keys[j]; keys[j] = tk;
                Object tv = vals[i]; vals[i] = vals[j]; vals[j] = tv;
                i++; j++;
            }
            // Keys equal to the pivot are now in final position between the two parts. Only the b
            // - a lesser keys at the front and the d - c greater keys at the back are sorted
            // further, each by its own recursive call.
            if ((t = b - a) > 0) sortRangeIntsWithObjects(fromIndex, t + fromIndex, keys, vals);
            if ((t = d - c) > 0) sortRangeIntsWithObjects(toIndex - t, toIndex, keys, vals);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Follows the same steps as sortRangeIntsWithObjects, with each key move mirrored in a double
     * value array.
     */
    private static void sortRangeIntsWithDoubles(int fromIndex, int toIndex, int[] keys, double[] vals) {
        int len = toIndex - fromIndex;
        try {
            // Insertion sort for fewer than 7 keys. Equal keys keep their order here, and so do
            // their values.
            if (len < 7) {
                for (int i = fromIndex + 1; i < toIndex; i++)
                    for (int j = i; j > fromIndex && keys[j - 1] > keys[j]; j--) {
                        int tk = keys[j]; keys[j] = keys[j - 1]; keys[j - 1] = tk;
                        double tv = vals[j]; vals[j] = vals[j - 1]; vals[j - 1] = tv;
                    }
                return;
            }
            int m = (fromIndex + toIndex) / 2;
            if (len > 7) {
                int l = fromIndex, n = toIndex - 1;
                if (len > 40) {
                    int s = len / 8;
                    l = medianIndexOfInts(keys, l, l + s, l + 2 * s);
                    m = medianIndexOfInts(keys, m - s, m, m + s);
                    n = medianIndexOfInts(keys, n - 2 * s, n - s, n);
                }
                m = medianIndexOfInts(keys, l, m, n);
            }
            // The int pivot. Keys equal to it are gathered at both ends of the range and later
            // moved to the middle.
            int v = keys[m];
            int a = fromIndex, b = a, c = toIndex - 1, d = c;
            while (true) {
                while (b <= c && keys[b] <= v) {
                    if (keys[b] == v) {
                        int tk = keys[a]; keys[a] = keys[b]; keys[b] = tk;
                        double tv = vals[a]; vals[a] = vals[b]; vals[b] = tv;
                        a++;
                    }
                    b++;
                }
                while (c >= b && keys[c] >= v) {
                    if (keys[c] == v) {
                        int tk = keys[c]; keys[c] = keys[d]; keys[d] = tk;
                        double tv = vals[c]; vals[c] = vals[d]; vals[d] = tv;
                        d--;
                    }
                    c--;
                }
                if (b > c) break;
                int tk = keys[b]; keys[b] = keys[c]; keys[c] = tk;
                double tv = vals[b]; vals[b] = vals[c]; vals[c] = tv;
                b++; c--;
            }
            int s, t;
            // Afterwards [fromIndex, fromIndex + b - a) holds the lesser keys, which is exactly
            // the range the first recursive call receives.
            s = Math.min(a - fromIndex, b - a);
            int i = fromIndex, j = b - s;
            while (s-- > 0) {
                int tk = keys[i]; keys[i] = keys[j]; keys[j] = tk;
                double tv = vals[i]; vals[i] = vals[j]; vals[j] = tv;
                i++; j++;
            }
            // Afterwards [toIndex - (d - c), toIndex) holds the greater keys, which is the range
            // the second recursive call receives.
            s = Math.min(d - c, toIndex - 1 - d);
            i = b; j = toIndex - s;
            while (s-- > 0) {
                int tk = keys[i]; keys[i] = keys[j]; keys[j] = tk;
                double tv = vals[i]; vals[i] = vals[j]; vals[j] = tv;
                i++; j++;
            }
            // If every key equals the pivot, the left scan sweeps all of them into the front equal
            // block. b - a and d - c are then both zero, and no further call is made.
            if ((t = b - a) > 0) sortRangeIntsWithDoubles(fromIndex, t + fromIndex, keys, vals);
            if ((t = d - c) > 0) sortRangeIntsWithDoubles(toIndex - t, toIndex, keys, vals);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Float keys with object values, from index 0 up to keys.length.
     */
    public static void sortFloatsWithObjects(float[] keys, Object[] vals) {
        sortRangeFloatsWithObjects(0, keys.length, keys, vals);
    }

    /**
     * Float keys with double values over the full key array.
     */
    public static void sortFloatsWithDoubles(float[] keys, double[] vals) {
        sortRangeFloatsWithDoubles(0, keys.length, keys, vals);
    }

    // -----------------------------------------------------------------------
    // FLOAT ARRAY PRIVATE HELPERS
    // -----------------------------------------------------------------------
    private static int medianIndexOfFloats(float[] arr, int a, int b, int c) {
        // Same decision tree as medianIndexOfInts, applied to float samples. Each comparison
        // involving NaN evaluates false and falls to its else branch.
        float x = arr[a], y = arr[b], z = arr[c];
        int m;
        if (x < y) {
            if (y < z) m = b;
            else if (x < z) m = c;
            else m = a;
        } else {
            if (y > z) m = b;
            else if (x > z) m = c;
            else m = a;
        }
        return m;
    }

    /**
     * Float-key version of the object sorter. Comparisons use float operators, so -0.0f and 0.0f
     * are equal keys.
     */
    private static void sortRangeFloatsWithObjects(int fromIndex, int toIndex, float[] keys, Object[] vals) {
        int len = toIndex - fromIndex;
        try {
            // Short-range insertion sort. The vals entries are object references, and only the
            // references move.
            if (len < 7) {
                for (int i = fromIndex + 1; i < toIndex; i++)
                    for (int j = i; j > fromIndex && keys[j - 1] > keys[j]; j--) {
                        float tk = keys[j]; keys[j] = keys[j - 1]; keys[j - 1] = tk;
                        Object tv = vals[j]; vals[j] = vals[j - 1]; vals[j - 1] = tv;
                    }
                return;
            }
            int m = (fromIndex + toIndex) / 2;
            if (len > 7) {
                int l = fromIndex, n = toIndex - 1;
                if (len > 40) {
                    int s = len / 8;
                    l = medianIndexOfFloats(keys, l, l + s, l + 2 * s);
                    m = medianIndexOfFloats(keys, m - s, m, m + s);
                    n = medianIndexOfFloats(keys, n - 2 * s, n - s, n);
                }
                m = medianIndexOfFloats(keys, l, m, n);
            }
            // Float pivot copy, kept fixed while the entries around it move.
            float v = keys[m];
            int a = fromIndex, b = a, c = toIndex - 1, d = c;
            while (true) {
                // Gathers float keys equal to the pivot at the front, just past the lesser keys
                // seen so far.
                while (b <= c && keys[b] <= v) {
                    if (keys[b] == v) {
                        float tk = keys[a]; keys[a] = keys[b]; keys[b] = tk;
                        Object tv = vals[a]; vals[a] = vals[b]; vals[b] = tv;
                        a++;
                    }
                    b++;
                }
                while (c >= b && keys[c] >= v) {
                    if (keys[c] == v) {
                        float tk = keys[c]; keys[c] = keys[d]; keys[d] = tk;
                        Object tv = vals[c]; vals[c] = vals[d]; vals[d] = tv;
                        d--;
                    }
                    c--;
                }
                if (b > c) break;
                float tk = keys[b]; keys[b] = keys[c]; keys[c] = tk;
                Object tv = vals[b]; vals[b] = vals[c]; vals[c] = tv;
                b++; c--;
            }
            int s, t;
            // Brings the front run of pivot-equal keys to the middle by exchanging min(a -
            // fromIndex, b - a) pairs.
            s = Math.min(a - fromIndex, b - a);
            int i = fromIndex, j = b - s;
            while (s-- > 0) {
                float tk = keys[i]; keys[i] = keys[j]; keys[j] = tk;
                Object tv = vals[i]; vals[i] = vals[j]; vals[j] = tv;
                i++; j++;
            }
            s = Math.min(d - c, toIndex - 1 - d);
            i = b; j = toIndex - s;
            while (s-- > 0) {
                float tk = keys[i]; keys[i] = keys[j]; keys[j] = tk;
                Object tv = vals[i]; vals[i] = vals[j]; vals[j] = tv;
                i++; j++;
            }
            // Recurses only into the strictly lesser and strictly greater parts; the pivot-equal
            // middle is already in place.
            if ((t = b - a) > 0) sortRangeFloatsWithObjects(fromIndex, t + fromIndex, keys, vals);
            if ((t = d - c) > 0) sortRangeFloatsWithObjects(toIndex - t, toIndex, keys, vals);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sorts the float keys in [fromIndex, toIndex) and moves each boolean flag together with its
     * key.
     */
    private static void sortRangeFloatsWithBooleans(int fromIndex, int toIndex, float[] keys, boolean[] vals) {
        int len = toIndex - fromIndex;
        try {
            if (len < 7) {
                for (int i = fromIndex + 1; i < toIndex; i++)
                    for (int j = i; j > fromIndex && keys[j - 1] > keys[j]; j--) {
                        float tk = keys[j]; keys[j] = keys[j - 1]; keys[j - 1] = tk;
                        boolean tv = vals[j]; vals[j] = vals[j - 1]; vals[j - 1] = tv;
                    }
                return;
            }
            int m = (fromIndex + toIndex) / 2;
            if (len > 7) {
                int l = fromIndex, n = toIndex - 1;
                if (len > 40) {
                    int s = len / 8;
                    l = medianIndexOfFloats(keys, l, l + s, l + 2 * s);
                    m = medianIndexOfFloats(keys, m - s, m, m + s);
                    n = medianIndexOfFloats(keys, n - 2 * s, n - s, n);
                }
                m = medianIndexOfFloats(keys, l, m, n);
            }
            // The pivot is read once. With len above 40 it comes from nine sampled positions; with
            // len from 8 to 40, from three.
            float v = keys[m];
            int a = fromIndex, b = a, c = toIndex - 1, d = c;
            while (true) {
                // When keys[b] equals v, the swap with position a happens before b++, so a never
                // passes b.
                while (b <= c && keys[b] <= v) {
                    if (keys[b] == v) {
                        float tk = keys[a]; keys[a] = keys[b]; keys[b] = tk;
                        boolean tv = vals[a]; vals[a] = vals[b]; vals[b] = tv;
                        a++;
                    }
                    b++;
                }
                // In the same way, d never drops below c, since d-- only happens together with
                // c--.
                while (c >= b && keys[c] >= v) {
                    if (keys[c] == v) {
                        float tk = keys[c]; keys[c] = keys[d]; keys[d] = tk;
                        boolean tv = vals[c]; vals[c] = vals[d]; vals[d] = tv;
                        d--;
                    }
                    c--;
                }
                // b and c have both moved past the boundary, so the loop exits and the equal
                // blocks are regrouped.
                if (b > c) break;
                float tk = keys[b]; keys[b] = keys[c]; keys[c] = tk;
                boolean tv = vals[b]; vals[b] = vals[c]; vals[c] = tv;
                b++; c--;
            }
            int s, t;
            s = Math.min(a - fromIndex, b - a);
            int i = fromIndex, j = b - s;
            while (s-- > 0) {
                float tk = keys[i]; keys[i] = keys[j]; keys[j] = tk;
                boolean tv = vals[i]; vals[i] = vals[j]; vals[j] = tv;
                i++; j++;
            }
            // Right-hand regroup. If either the greater block or the equal tail is empty, s is 0
            // and nothing moves.
            s = Math.min(d - c, toIndex - 1 - d);
            i = b; j = toIndex - s;
            while (s-- > 0) {
                float tk = keys[i]; keys[i] = keys[j]; keys[j] = tk;
                boolean tv = vals[i]; vals[i] = vals[j]; vals[j] = tv;
                i++; j++;
            }
            // Each recursive call gets a strictly smaller range because the pivot-equal keys, at
            // least the pivot itself, are excluded.
            if ((t = b - a) > 0) sortRangeFloatsWithBooleans(fromIndex, t + fromIndex, keys, vals);
            if ((t = d - c) > 0) sortRangeFloatsWithBooleans(toIndex - t, toIndex, keys, vals);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Float keys with double values over [fromIndex, toIndex), swapping both arrays in lockstep.
     */
    private static void sortRangeFloatsWithDoubles(int fromIndex, int toIndex, float[] keys, double[] vals) {
        int len = toIndex - fromIndex;
        try {
            if (len < 7) {
                for (int i = fromIndex + 1; i < toIndex; i++)
                    for (int j = i; j > fromIndex && keys[j - 1] > keys[j]; j--) {
                        float tk = keys[j]; keys[j] = keys[j - 1]; keys[j - 1] = tk;
                        double tv = vals[j]; vals[j] = vals[j - 1]; vals[j - 1] = tv;
                    }
                return;
            }
            // For fromIndex 10 and toIndex 17 this gives 13, the fourth of the seven entries,
            // which is used directly as the pivot.
            int m = (fromIndex + toIndex) / 2;
            if (len > 7) {
                int l = fromIndex, n = toIndex - 1;
                if (len > 40) {
                    int s = len / 8;
                    l = medianIndexOfFloats(keys, l, l + s, l + 2 * s);
                    m = medianIndexOfFloats(keys, m - s, m, m + s);
                    n = medianIndexOfFloats(keys, n - 2 * s, n - s, n);
                }
                m = medianIndexOfFloats(keys, l, m, n);
            }
            // The pivot is kept as a float. Keys equal to it by == are grouped together, which
            // treats -0.0f and 0.0f as one value.
            float v = keys[m];
            int a = fromIndex, b = a, c = toIndex - 1, d = c;
            while (true) {
                while (b <= c && keys[b] <= v) {
                    if (keys[b] == v) {
                        float tk = keys[a]; keys[a] = keys[b]; keys[b] = tk;
                        double tv = vals[a]; vals[a] = vals[b]; vals[b] = tv;
                        a++;
                    }
                    b++;
                }
                while (c >= b && keys[c] >= v) {
                    if (keys[c] == v) {
                        float tk = keys[c]; keys[c] = keys[d]; keys[d] = tk;
                        double tv = vals[c]; vals[c] = vals[d]; vals[d] = tv;
                        d--;
                    }
                    c--;
                }
                // Leaves the partition loop once no unclassified key remains between b and c.
                if (b > c) break;
                float tk = keys[b]; keys[b] = keys[c]; keys[c] = tk;
                double tv = vals[b]; vals[b] = vals[c]; vals[c] = tv;
                b++; c--;
            }
            int s, t;
            // The swap count is bounded by the smaller block, so the larger block is never moved
            // in full.
            s = Math.min(a - fromIndex, b - a);
            int i = fromIndex, j = b - s;
            while (s-- > 0) {
                float tk = keys[i]; keys[i] = keys[j]; keys[j] = tk;
                double tv = vals[i]; vals[i] = vals[j]; vals[j] = tv;
                i++; j++;
            }
            s = Math.min(d - c, toIndex - 1 - d);
            i = b; j = toIndex - s;
            while (s-- > 0) {
                float tk = keys[i]; keys[i] = keys[j]; keys[j] = tk;
                double tv = vals[i]; vals[i] = vals[j]; vals[j] = tv;
                i++; j++;
            }
            // The lesser keys sit at the start of the range and the greater keys at its end, and
            // each is sorted independently.
            if ((t = b - a) > 0) sortRangeFloatsWithDoubles(fromIndex, t + fromIndex, keys, vals);
            if ((t = d - c) > 0) sortRangeFloatsWithDoubles(toIndex - t, toIndex, keys, vals);
        } catch (Throwable ignored) {
        }
    }

    // -----------------------------------------------------------------------
    // DOUBLE MEDIAN AND REMAINING RANGE SORTS
    // -----------------------------------------------------------------------
    private static int medianIndexOfDoubles(double[] arr, int a, int b, int c) {
        // Double version of the three-sample median. It reads the three entries once and returns
        // an index, so callers take the pivot from keys[m].
        double x = arr[a], y = arr[b], z = arr[c];
        int m;
        if (x < y) {
            if (y < z) m = b;
            else if (x < z) m = c;
            else m = a;
        } else {
            if (y > z) m = b;
            else if (x > z) m = c;
            else m = a;
        }
        return m;
    }

    /**
     * Double keys paired with int values, sorted in place over [fromIndex, toIndex).
     */
    private static void sortRangeDoublesWithInts(int fromIndex, int toIndex, double[] keys, int[] vals) {
        int len = toIndex - fromIndex;
        try {
            // Insertion sort below 7 keys. For double keys, -0.0 and 0.0 do not satisfy the strict
            // > test, so they are not swapped past each other here.
            if (len < 7) {
                for (int i = fromIndex + 1; i < toIndex; i++)
                    for (int j = i; j > fromIndex && keys[j - 1] > keys[j]; j--) {
                        double tk = keys[j]; keys[j] = keys[j - 1]; keys[j - 1] = tk;
                        int tv = vals[j]; vals[j] = vals[j - 1]; vals[j - 1] = tv;
                    }
                return;
            }
            int m = (fromIndex + toIndex) / 2;
            if (len > 7) {
                int l = fromIndex, n = toIndex - 1;
                if (len > 40) {
                    int s = len / 8;
                    l = medianIndexOfDoubles(keys, l, l + s, l + 2 * s);
                    m = medianIndexOfDoubles(keys, m - s, m, m + s);
                    n = medianIndexOfDoubles(keys, n - 2 * s, n - s, n);
                }
                m = medianIndexOfDoubles(keys, l, m, n);
            }
            // Pivot copy; every later comparison is made against this double.
            double v = keys[m];
            int a = fromIndex, b = a, c = toIndex - 1, d = c;
            while (true) {
                // Stops at the first key above v, or when b passes c.
                while (b <= c && keys[b] <= v) {
                    if (keys[b] == v) {
                        double tk = keys[a]; keys[a] = keys[b]; keys[b] = tk;
                        int tv = vals[a]; vals[a] = vals[b]; vals[b] = tv;
                        a++;
                    }
                    b++;
                }
                while (c >= b && keys[c] >= v) {
                    if (keys[c] == v) {
                        double tk = keys[c]; keys[c] = keys[d]; keys[d] = tk;
                        int tv = vals[c]; vals[c] = vals[d]; vals[d] = tv;
                        d--;
                    }
                    c--;
                }
                if (b > c) break;
                double tk = keys[b]; keys[b] = keys[c]; keys[c] = tk;
                int tv = vals[b]; vals[b] = vals[c]; vals[c] = tv;
                b++; c--;
            }
            int s, t;
            // Regroups the left equal block against the lesser block using the shorter of the two
            // lengths.
            s = Math.min(a - fromIndex, b - a);
            int i = fromIndex, j = b - s;
            while (s-- > 0) {
                double tk = keys[i]; keys[i] = keys[j]; keys[j] = tk;
                int tv = vals[i]; vals[i] = vals[j]; vals[j] = tv;
                i++; j++;
            }
            s = Math.min(d - c, toIndex - 1 - d);
            i = b; j = toIndex - s;
            while (s-- > 0) {
                double tk = keys[i]; keys[i] = keys[j]; keys[j] = tk;
                int tv = vals[i]; vals[i] = vals[j]; vals[j] = tv;
                i++; j++;
            }
            // Both recursive calls run directly one after the other, so the recursion depth
            // depends on how evenly each pivot splits its range.
            if ((t = b - a) > 0) sortRangeDoublesWithInts(fromIndex, t + fromIndex, keys, vals);
            if ((t = d - c) > 0) sortRangeDoublesWithInts(toIndex - t, toIndex, keys, vals);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Double keys with boolean flags. The structure is identical to sortRangeDoublesWithInts; only
     * the value swaps differ.
     */
    private static void sortRangeDoublesWithBooleans(int fromIndex, int toIndex, double[] keys, boolean[] vals) {
        int len = toIndex - fromIndex;
        try {
            if (len < 7) {
                for (int i = fromIndex + 1; i < toIndex; i++)
                    for (int j = i; j > fromIndex && keys[j - 1] > keys[j]; j--) {
                        double tk = keys[j]; keys[j] = keys[j - 1]; keys[j - 1] = tk;
                        boolean tv = vals[j]; vals[j] = vals[j - 1]; vals[j - 1] = tv;
                    }
                return;
            }
            int m = (fromIndex + toIndex) / 2;
            if (len > 7) {
                int l = fromIndex, n = toIndex - 1;
                if (len > 40) {
                    int s = len / 8;
                    l = medianIndexOfDoubles(keys, l, l + s, l + 2 * s);
                    m = medianIndexOfDoubles(keys, m - s, m, m + s);
                    n = medianIndexOfDoubles(keys, n - 2 * s, n - s, n);
                }
                m = medianIndexOfDoubles(keys, l, m, n);
            }
            // Pivot taken from the position chosen by medianIndexOfDoubles.
            double v = keys[m];
            int a = fromIndex, b = a, c = toIndex - 1, d = c;
            while (true) {
                // Left scan; each double equal to v is moved to the front block together with its
                // flag.
                while (b <= c && keys[b] <= v) {
                    if (keys[b] == v) {
                        double tk = keys[a]; keys[a] = keys[b]; keys[b] = tk;
                        boolean tv = vals[a]; vals[a] = vals[b]; vals[b] = tv;
                        a++;
                    }
                    b++;
                }
                while (c >= b && keys[c] >= v) {
                    if (keys[c] == v) {
                        double tk = keys[c]; keys[c] = keys[d]; keys[d] = tk;
                        boolean tv = vals[c]; vals[c] = vals[d]; vals[d] = tv;
                        d--;
                    }
                    c--;
                }
                if (b > c) break;
                double tk = keys[b]; keys[b] = keys[c]; keys[c] = tk;
                boolean tv = vals[b]; vals[b] = vals[c]; vals[c] = tv;
                b++; c--;
            }
            int s, t;
            s = Math.min(a - fromIndex, b - a);
            int i = fromIndex, j = b - s;
            while (s-- > 0) {
                double tk = keys[i]; keys[i] = keys[j]; keys[j] = tk;
                boolean tv = vals[i]; vals[i] = vals[j]; vals[j] = tv;
                i++; j++;
            }
            // Right-hand regroup moves the trailing equal keys just after the lesser ones.
            s = Math.min(d - c, toIndex - 1 - d);
            i = b; j = toIndex - s;
            while (s-- > 0) {
                double tk = keys[i]; keys[i] = keys[j]; keys[j] = tk;
                boolean tv = vals[i]; vals[i] = vals[j]; vals[j] = tv;
                i++; j++;
            }
            // Recursion on the lesser part first, then on the greater part; the two ranges never
            // overlap.
            if ((t = b - a) > 0) sortRangeDoublesWithBooleans(fromIndex, t + fromIndex, keys, vals);
            if ((t = d - c) > 0) sortRangeDoublesWithBooleans(toIndex - t, toIndex, keys, vals);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Int keys and int values. The algorithm is the same as sortRangeIntsWithObjects, except that
     * the pivot is held as a double.
     */
    private static void sortRangeIntsWithInts(int fromIndex, int toIndex, int[] keys, int[] vals) {
        int len = toIndex - fromIndex;
        try {
            if (len < 7) {
                for (int i = fromIndex + 1; i < toIndex; i++)
                    for (int j = i; j > fromIndex && keys[j - 1] > keys[j]; j--) {
                        int tk = keys[j]; keys[j] = keys[j - 1]; keys[j - 1] = tk;
                        int tv = vals[j]; vals[j] = vals[j - 1]; vals[j - 1] = tv;
                    }
                return;
            }
            int m = (fromIndex + toIndex) / 2;
            if (len > 7) {
                int l = fromIndex, n = toIndex - 1;
                if (len > 40) {
                    int s = len / 8;
                    l = medianIndexOfInts(keys, l, l + s, l + 2 * s);
                    m = medianIndexOfInts(keys, m - s, m, m + s);
                    n = medianIndexOfInts(keys, n - 2 * s, n - s, n);
                }
                m = medianIndexOfInts(keys, l, m, n);
            }
            // Widening an int to double is exact, so comparing int keys with this double pivot
            // orders them exactly as int comparisons would.
            double v = keys[m];
            int a = fromIndex, b = a, c = toIndex - 1, d = c;
            while (true) {
                while (b <= c && keys[b] <= v) {
                    if (keys[b] == v) {
                        int tk = keys[a]; keys[a] = keys[b]; keys[b] = tk;
                        int tv = vals[a]; vals[a] = vals[b]; vals[b] = tv;
                        a++;
                    }
                    b++;
                }
                // Right scan; int keys equal to the pivot, compared after widening, are parked at
                // d.
                while (c >= b && keys[c] >= v) {
                    if (keys[c] == v) {
                        int tk = keys[c]; keys[c] = keys[d]; keys[d] = tk;
                        int tv = vals[c]; vals[c] = vals[d]; vals[d] = tv;
                        d--;
                    }
                    c--;
                }
                if (b > c) break;
                int tk = keys[b]; keys[b] = keys[c]; keys[c] = tk;
                int tv = vals[b]; vals[b] = vals[c]; vals[c] = tv;
                b++; c--;
            }
            int s, t;
            s = Math.min(a - fromIndex, b - a);
            int i = fromIndex, j = b - s;
            while (s-- > 0) {
                int tk = keys[i]; keys[i] = keys[j]; keys[j] = tk;
                int tv = vals[i]; vals[i] = vals[j]; vals[j] = tv;
                i++; j++;
            }
            s = Math.min(d - c, toIndex - 1 - d);
            i = b; j = toIndex - s;
            while (s-- > 0) {
                int tk = keys[i]; keys[i] = keys[j]; keys[j] = tk;
                int tv = vals[i]; vals[i] = vals[j]; vals[j] = tv;
                i++; j++;
            }
            // Sorts the b - a lesser keys at [fromIndex, fromIndex + b - a) and the d - c greater
            // keys at the end of the range.
            if ((t = b - a) > 0) sortRangeIntsWithInts(fromIndex, t + fromIndex, keys, vals);
            if ((t = d - c) > 0) sortRangeIntsWithInts(toIndex - t, toIndex, keys, vals);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Public range form. It sorts only [fromIndex, toIndex) of keys and the matching slots of
     * vals, leaving the rest of both arrays untouched.
     */
    public static void sortRangeIntsWithShorts(int fromIndex, int toIndex, int[] keys, short[] vals) {
        int len = toIndex - fromIndex;
        try {
            if (len < 7) {
                for (int i = fromIndex + 1; i < toIndex; i++)
                    for (int j = i; j > fromIndex && keys[j - 1] > keys[j]; j--) {
                        int tk = keys[j]; keys[j] = keys[j - 1]; keys[j - 1] = tk;
                        short tv = vals[j]; vals[j] = vals[j - 1]; vals[j - 1] = tv;
                    }
                return;
            }
            int m = (fromIndex + toIndex) / 2;
            if (len > 7) {
                int l = fromIndex, n = toIndex - 1;
                if (len > 40) {
                    int s = len / 8;
                    l = medianIndexOfInts(keys, l, l + s, l + 2 * s);
                    m = medianIndexOfInts(keys, m - s, m, m + s);
                    n = medianIndexOfInts(keys, n - 2 * s, n - s, n);
                }
                m = medianIndexOfInts(keys, l, m, n);
            }
            // Uses the same exact widening as sortRangeIntsWithInts: the double pivot compares
            // like the int value it came from.
            double v = keys[m];
            int a = fromIndex, b = a, c = toIndex - 1, d = c;
            while (true) {
                while (b <= c && keys[b] <= v) {
                    if (keys[b] == v) {
                        int tk = keys[a]; keys[a] = keys[b]; keys[b] = tk;
                        short tv = vals[a]; vals[a] = vals[b]; vals[b] = tv;
                        a++;
                    }
                    b++;
                }
                while (c >= b && keys[c] >= v) {
                    if (keys[c] == v) {
                        int tk = keys[c]; keys[c] = keys[d]; keys[d] = tk;
                        short tv = vals[c]; vals[c] = vals[d]; vals[d] = tv;
                        d--;
                    }
                    c--;
                }
                if (b > c) break;
                int tk = keys[b]; keys[b] = keys[c]; keys[c] = tk;
                short tv = vals[b]; vals[b] = vals[c]; vals[c] = tv;
                b++; c--;
            }
            int s, t;
            // Left regroup. Short values move with their int keys in every exchange.
            s = Math.min(a - fromIndex, b - a);
            int i = fromIndex, j = b - s;
            while (s-- > 0) {
                int tk = keys[i]; keys[i] = keys[j]; keys[j] = tk;
                short tv = vals[i]; vals[i] = vals[j]; vals[j] = tv;
                i++; j++;
            }
            s = Math.min(d - c, toIndex - 1 - d);
            i = b; j = toIndex - s;
            while (s-- > 0) {
                int tk = keys[i]; keys[i] = keys[j]; keys[j] = tk;
                short tv = vals[i]; vals[i] = vals[j]; vals[j] = tv;
                i++; j++;
            }
            // Recursive calls pass the same keys and vals arrays, with narrower bounds inside
            // [fromIndex, toIndex).
            if ((t = b - a) > 0) sortRangeIntsWithShorts(fromIndex, t + fromIndex, keys, vals);
            if ((t = d - c) > 0) sortRangeIntsWithShorts(toIndex - t, toIndex, keys, vals);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Float keys with int values over [fromIndex, toIndex).
     */
    private static void sortRangeFloatsWithInts(int fromIndex, int toIndex, float[] keys, int[] vals) {
        int len = toIndex - fromIndex;
        try {
            if (len < 7) {
                for (int i = fromIndex + 1; i < toIndex; i++)
                    for (int j = i; j > fromIndex && keys[j - 1] > keys[j]; j--) {
                        float tk = keys[j]; keys[j] = keys[j - 1]; keys[j - 1] = tk;
                        int tv = vals[j]; vals[j] = vals[j - 1]; vals[j - 1] = tv;
                    }
                return;
            }
            int m = (fromIndex + toIndex) / 2;
            if (len > 7) {
                int l = fromIndex, n = toIndex - 1;
                if (len > 40) {
                    int s = len / 8;
                    l = medianIndexOfFloats(keys, l, l + s, l + 2 * s);
                    m = medianIndexOfFloats(keys, m - s, m, m + s);
                    n = medianIndexOfFloats(keys, n - 2 * s, n - s, n);
                }
                m = medianIndexOfFloats(keys, l, m, n);
            }
            // A float widens exactly to double, so these comparisons order float keys the same way
            // float comparisons would.
            double v = keys[m];
            int a = fromIndex, b = a, c = toIndex - 1, d = c;
            while (true) {
                while (b <= c && keys[b] <= v) {
                    if (keys[b] == v) {
                        float tk = keys[a]; keys[a] = keys[b]; keys[b] = tk;
                        int tv = vals[a]; vals[a] = vals[b]; vals[b] = tv;
                        a++;
                    }
                    b++;
                }
                while (c >= b && keys[c] >= v) {
                    if (keys[c] == v) {
                        float tk = keys[c]; keys[c] = keys[d]; keys[d] = tk;
                        int tv = vals[c]; vals[c] = vals[d]; vals[d] = tv;
                        d--;
                    }
                    c--;
                }
                if (b > c) break;
                float tk = keys[b]; keys[b] = keys[c]; keys[c] = tk;
                int tv = vals[b]; vals[b] = vals[c]; vals[c] = tv;
                b++; c--;
            }
            int s, t;
            s = Math.min(a - fromIndex, b - a);
            int i = fromIndex, j = b - s;
            while (s-- > 0) {
                float tk = keys[i]; keys[i] = keys[j]; keys[j] = tk;
                int tv = vals[i]; vals[i] = vals[j]; vals[j] = tv;
                i++; j++;
            }
            s = Math.min(d - c, toIndex - 1 - d);
            i = b; j = toIndex - s;
            while (s-- > 0) {
                float tk = keys[i]; keys[i] = keys[j]; keys[j] = tk;
                int tv = vals[i]; vals[i] = vals[j]; vals[j] = tv;
                i++; j++;
            }
            // Recurses into the lesser and greater parts only.
            if ((t = b - a) > 0) sortRangeFloatsWithInts(fromIndex, t + fromIndex, keys, vals);
            if ((t = d - c) > 0) sortRangeFloatsWithInts(toIndex - t, toIndex, keys, vals);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Public range form for int keys and float values. Callers can sort a subrange while the rest
     * of both arrays stays as it is.
     */
    public static void sortRangeIntsWithFloats(int fromIndex, int toIndex, int[] keys, float[] vals) {
        int len = toIndex - fromIndex;
        try {
            if (len < 7) {
                for (int i = fromIndex + 1; i < toIndex; i++)
                    for (int j = i; j > fromIndex && keys[j - 1] > keys[j]; j--) {
                        int tk = keys[j]; keys[j] = keys[j - 1]; keys[j - 1] = tk;
                        float tv = vals[j]; vals[j] = vals[j - 1]; vals[j - 1] = tv;
                    }
                return;
            }
            int m = (fromIndex + toIndex) / 2;
            if (len > 7) {
                int l = fromIndex, n = toIndex - 1;
                if (len > 40) {
                    int s = len / 8;
                    l = medianIndexOfInts(keys, l, l + s, l + 2 * s);
                    m = medianIndexOfInts(keys, m - s, m, m + s);
                    n = medianIndexOfInts(keys, n - 2 * s, n - s, n);
                }
                m = medianIndexOfInts(keys, l, m, n);
            }
            // This one uses an int pivot, unlike the double pivot in sortRangeIntsWithInts; both
            // give identical ordering.
            int v = keys[m];
            int a = fromIndex, b = a, c = toIndex - 1, d = c;
            while (true) {
                while (b <= c && keys[b] <= v) {
                    if (keys[b] == v) {
                        int tk = keys[a]; keys[a] = keys[b]; keys[b] = tk;
                        float tv = vals[a]; vals[a] = vals[b]; vals[b] = tv;
                        a++;
                    }
                    b++;
                }
                while (c >= b && keys[c] >= v) {
                    if (keys[c] == v) {
                        int tk = keys[c]; keys[c] = keys[d]; keys[d] = tk;
                        float tv = vals[c]; vals[c] = vals[d]; vals[d] = tv;
                        d--;
                    }
                    c--;
                }
                if (b > c) break;
                int tk = keys[b]; keys[b] = keys[c]; keys[c] = tk;
                float tv = vals[b]; vals[b] = vals[c]; vals[c] = tv;
                b++; c--;
            }
            int s, t;
            s = Math.min(a - fromIndex, b - a);
            int i = fromIndex, j = b - s;
            while (s-- > 0) {
                int tk = keys[i]; keys[i] = keys[j]; keys[j] = tk;
                float tv = vals[i]; vals[i] = vals[j]; vals[j] = tv;
                i++; j++;
            }
            s = Math.min(d - c, toIndex - 1 - d);
            i = b; j = toIndex - s;
            while (s-- > 0) {
                int tk = keys[i]; keys[i] = keys[j]; keys[j] = tk;
                float tv = vals[i]; vals[i] = vals[j]; vals[j] = tv;
                i++; j++;
            }
            // Recurses into the front lesser block and the back greater block.
            if ((t = b - a) > 0) sortRangeIntsWithFloats(fromIndex, t + fromIndex, keys, vals);
            if ((t = d - c) > 0) sortRangeIntsWithFloats(toIndex - t, toIndex, keys, vals);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Double keys with double values in [fromIndex, toIndex). Only keys is compared.
     */
    private static void sortRangeDoublesWithDoubles(int fromIndex, int toIndex, double[] keys, double[] vals) {
        int len = toIndex - fromIndex;
        try {
            if (len < 7) {
                for (int i = fromIndex + 1; i < toIndex; i++)
                    for (int j = i; j > fromIndex && keys[j - 1] > keys[j]; j--) {
                        double tk = keys[j]; keys[j] = keys[j - 1]; keys[j - 1] = tk;
                        double tv = vals[j]; vals[j] = vals[j - 1]; vals[j - 1] = tv;
                    }
                return;
            }
            int m = (fromIndex + toIndex) / 2;
            if (len > 7) {
                int l = fromIndex, n = toIndex - 1;
                if (len > 40) {
                    int s = len / 8;
                    l = medianIndexOfDoubles(keys, l, l + s, l + 2 * s);
                    m = medianIndexOfDoubles(keys, m - s, m, m + s);
                    n = medianIndexOfDoubles(keys, n - 2 * s, n - s, n);
                }
                m = medianIndexOfDoubles(keys, l, m, n);
            }
            // Pivot copy; equal doubles, including a -0.0 and 0.0 pair, gather at the range ends.
            double v = keys[m];
            int a = fromIndex, b = a, c = toIndex - 1, d = c;
            while (true) {
                while (b <= c && keys[b] <= v) {
                    if (keys[b] == v) {
                        double tk = keys[a]; keys[a] = keys[b]; keys[b] = tk;
                        double tv = vals[a]; vals[a] = vals[b]; vals[b] = tv;
                        a++;
                    }
                    b++;
                }
                while (c >= b && keys[c] >= v) {
                    if (keys[c] == v) {
                        double tk = keys[c]; keys[c] = keys[d]; keys[d] = tk;
                        double tv = vals[c]; vals[c] = vals[d]; vals[d] = tv;
                        d--;
                    }
                    c--;
                }
                if (b > c) break;
                double tk = keys[b]; keys[b] = keys[c]; keys[c] = tk;
                double tv = vals[b]; vals[b] = vals[c]; vals[c] = tv;
                b++; c--;
            }
            int s, t;
            s = Math.min(a - fromIndex, b - a);
            int i = fromIndex, j = b - s;
            while (s-- > 0) {
                double tk = keys[i]; keys[i] = keys[j]; keys[j] = tk;
                double tv = vals[i]; vals[i] = vals[j]; vals[j] = tv;
                i++; j++;
            }
            s = Math.min(d - c, toIndex - 1 - d);
            i = b; j = toIndex - s;
            while (s-- > 0) {
                double tk = keys[i]; keys[i] = keys[j]; keys[j] = tk;
                double tv = vals[i]; vals[i] = vals[j]; vals[j] = tv;
                i++; j++;
            }
            // After this recursion the range holds its keys in ascending order, with each value
            // still beside its key.
            if ((t = b - a) > 0) sortRangeDoublesWithDoubles(fromIndex, t + fromIndex, keys, vals);
            if ((t = d - c) > 0) sortRangeDoublesWithDoubles(toIndex - t, toIndex, keys, vals);
        } catch (Throwable ignored) {
        }
    }

    // -----------------------------------------------------------------------
    // 2D ROW SORTING PRIVATE HELPERS
    // -----------------------------------------------------------------------
    private static int medianIndexOfRows(double[][] data, int a, int b, int c, int col) {
        // Median of three rows, judged by their col entries. It returns a row index, so the chosen
        // row can be read before any rows move.
        double x = data[a][col], y = data[b][col], z = data[c][col];
        int m;
        if (x < y) {
            if (y < z) m = b;
            else if (x < z) m = c;
            else m = a;
        } else {
            if (y > z) m = b;
            else if (x > z) m = c;
            else m = a;
        }
        return m;
    }

    /**
     * Row-sorting counterpart of the keyed range sorters. It uses the same insertion, pivot,
     * partition and recursion steps, with data[r][col] as the key and each swap exchanging two row
     * references.
     */
    private static void sortRangeRowsByColumn(int fromIndex, int toIndex, double[][] data, int col) {
        int len = toIndex - fromIndex;
        try {
            if (len < 7) {
                for (int i = fromIndex + 1; i < toIndex; i++) {
                    // Compares only column col, so rows with equal entries there keep their order
                    // within this short-range sort.
                    for (int j = i; j > fromIndex && data[j - 1][col] > data[j][col]; j--) {
                        // Swapping references moves entire rows, so the other columns of each row
                        // stay together without any copying.
                        double[] tmp = data[j];
                        data[j] = data[j - 1];
                        data[j - 1] = tmp;
                    }
                }
                return;
            }
            int m = (fromIndex + toIndex) / 2;
            if (len > 7) {
                int l = fromIndex, n = toIndex - 1;
                if (len > 40) {
                    int s = len / 8;
                    l = medianIndexOfRows(data, l, l + s, l + 2 * s, col);
                    m = medianIndexOfRows(data, m - s, m, m + s, col);
                    n = medianIndexOfRows(data, n - 2 * s, n - s, n, col);
                }
                m = medianIndexOfRows(data, l, m, n, col);
            }
            // Reads the pivot out of its row, since the row at m may be swapped elsewhere during
            // partitioning.
            double v = data[m][col];
            int a = fromIndex, b = a, c = toIndex - 1, d = c;
            while (true) {
                // Rows whose col entry equals v are parked at the top of the range, at position a.
                while (b <= c && data[b][col] <= v) {
                    if (data[b][col] == v) {
                        double[] tmp = data[a]; data[a] = data[b]; data[b] = tmp;
                        a++;
                    }
                    b++;
                }
                // Rows whose col entry equals v are parked at the bottom, at position d.
                while (c >= b && data[c][col] >= v) {
                    if (data[c][col] == v) {
                        double[] tmp = data[c]; data[c] = data[d]; data[d] = tmp;
                        d--;
                    }
                    c--;
                }
                if (b > c) break;
                double[] tmp = data[b]; data[b] = data[c]; data[c] = tmp;
                b++; c--;
            }
            int s, t;
            // Rows in the left equal block trade places with the tail of the lesser block, min(a -
            // fromIndex, b - a) swaps in all.
            s = Math.min(a - fromIndex, b - a);
            int i = fromIndex, j = b - s;
            while (s-- > 0) {
                double[] tmp = data[i]; data[i] = data[j]; data[j] = tmp;
                i++; j++;
            }
            // Rows in the right equal block trade places with the start of the greater block, so
            // tied rows end up in the middle.
            s = Math.min(d - c, toIndex - 1 - d);
            i = b; j = toIndex - s;
            while (s-- > 0) {
                double[] tmp = data[i]; data[i] = data[j]; data[j] = tmp;
                i++; j++;
            }
            // Sorts the lesser rows at the front and the greater rows at the back; rows tied with
            // the pivot stay in the middle.
            if ((t = b - a) > 0) sortRangeRowsByColumn(fromIndex, t + fromIndex, data, col);
            if ((t = d - c) > 0) sortRangeRowsByColumn(toIndex - t, toIndex, data, col);
        } catch (Throwable ignored) {
        }
    }
}
