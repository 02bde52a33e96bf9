package app.dataset;

import java.util.Iterator;

/**
 * In-memory DataTable implementation.  Rows are accessed through a single shared row view that
 * points at the current row.
 */
public class MemoryTable implements DataTable {

    private static final long serialVersionUID = 8836910060167142716L;

    /**
     * Whether integer data was given to this table.
     */
    boolean intDataPresent;

    /**
     * Attributes is the list of column types, indexed by the column index.
     */
    int[] attributes;

    /**
     * Integer data of the table.
     */
    int[][] intData;

    /**
     * Values of the table, indexed by row and column.
     */
    double[][] data;

    /**
     * Weight assigned to this table.
     */
    double weight;

    /**
     * Reference to this table, returned by the row view.
     */
    DataTable self = this;

    /**
     * Name of data set.
     */
    String name;

    /**
     * Index of the row the row view currently points at.
     */
    int currentRow;

    /**
     * The single row view shared by all row accesses of this table.
     */
    DataRow rowView;

    /**
     * The cursor used to iterate through the rows of this table.
     */
    Iterator cursor;

    /**
     * Constructor - the constructor must be passed the data it is to manage.
     *
     * @param attributes the types used in the table
     * @param data       a matrix of values
     * @param intData    a matrix of integer values, or null if there are none
     * @param name       the name of the table we are creating
     */
    public MemoryTable(int[] attributes, double[][] data, int[][] intData, String name)
    {
        // A null intData marks the table as having no integer data; getCounts on its row view
        // would then fail, so callers should check hasIntData first.
        if (intData == null)
            intDataPresent = false;
        else
            intDataPresent = true;
        this.attributes = attributes;
        this.data = data;
        this.intData = intData;
        this.name = name;
        // Starting at -1 lets the first advance of the cursor land on row 0.
        this.currentRow = -1;
        // The row view and cursor are created once and share currentRow with the table, so every
        // row handed out by getRow or the iterator is the same object pointing at whichever row
        // was selected last.
        rowView = new RowView(this);
        cursor = new RowCursor(this);
    }

    /**
     * Allows the table to be iterated through.  re-initializes current row state.
     *
     * @return an iterator
     */
    @Override
    public Iterator iterator()
    {
        // Resetting currentRow rewinds the one shared cursor, so any iteration already in progress
        // on this table restarts or is disturbed by a new one.
        currentRow = -1;
        return cursor;
    }

    /**
     * Accessor for attributes.
     *
     * @return attributes
     */
    @Override
    public int[] getAttributes()
    {
        return attributes;
    }

    /**
     * Accessor for name.
     *
     * @return name
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * Gets the number of columns of this table.
     *
     * @return an int representing number of columns
     */
    @Override
    public int getColumnCount()
    {
        return attributes.length;
    }

    /**
     * Gets the number of rows of this table.
     *
     * @return an int representing number of rows
     */
    @Override
    public int getRowCount()
    {
        // Row count follows the double matrix only; intData is assumed to have the same number of
        // rows.
        return data.length;
    }

    /**
     * Points the shared row view at the specific index and returns it.
     *
     * @return a row object that views the indicated row
     */
    @Override
    public DataRow getRow(int index)
    {
        // No bounds check here; an out-of-range index only fails later, when the view reads the
        // matrix.
        currentRow = index;
        return rowView;
    }

    /**
     * Tests whether integer data was given to this table.
     *
     * @return whether or not the table has integer data
     */
    @Override
    public boolean hasIntData()
    {
        return intDataPresent;
    }

    /**
     * Accessor for intData.
     *
     * @return the intData
     */
    @Override
    public int[][] getIntData()
    {
        return intData;
    }

    /**
     * Accessor for data.
     *
     * @return the data
     */
    @Override
    public double[][] getData()
    {
        return data;
    }

    /**
     * Replaces the underlying matrices of this table.
     *
     * @param intData the integer data
     * @param data    the data of attributes other than alphanumeric types
     */
    @Override
    public void setData(int[][] intData, double[][] data)
    {
        // The row view reads these fields on each call, so it sees the new matrices at once, and
        // currentRow is kept even if it no longer fits the new row count.
        this.intData = intData;
        this.data = data;
    }

    /**
     * Accessor for weight.
     *
     * @param weight the weight applied to this table
     */
    @Override
    public void setWeight(double weight)
    {
        this.weight = weight;
    }

}
