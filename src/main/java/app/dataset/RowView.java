package app.dataset;

/**
 * Provides a view into the underlying matrix of a <code>MemoryTable</code>, at the table's current
 * row.  This is not thread-safe.
 * <p/>
 * <p>An object of this class is returned by the {@link RowCursor#next} method.
 */
class RowView implements DataRow {

    /**
     * All reads and writes go through table.currentRow at call time, so a DataRow held across
     * another getRow call silently moves to the new row.
     */
    final MemoryTable table;

    RowView(MemoryTable table)
    {
        this.table = table;
    }

    /**
     * Gets the indicated value.
     *
     * @param column index for column
     * @return value, which may be <code>Double.MAX_VALUE</code> if it is a missing value
     */
    @Override
    public double getValue(int column)
    {
        return table.data[table.currentRow][column];
    }

    /**
     * Gets all values in this row.
     *
     * @return the values
     */
    @Override
    public double[] getValues()
    {
        // The row array itself is returned; writing into it changes the table.
        return table.data[table.currentRow];
    }

    /**
     * Sets the indicated value.
     *
     * @param column index for column
     * @param value  value
     */
    @Override
    public void setValue(int column, double value)
    {
        table.data[table.currentRow][column] = value;
    }

    /**
     * Sets all values in this row.
     *
     * @param values the values to set
     */
    @Override
    public void setValues(double[] values)
    {
        // This stores the given array as the row itself, so later changes to that array show up in
        // the table.
        table.data[table.currentRow] = values;
    }

    /**
     * Does nothing.
     *
     * @param indices the indices of this row
     */
    @Override
    public void setIndices(int[] indices)
    {
    }

    /**
     * Gets the index of this row in the table.
     *
     * @return the index of this row
     */
    @Override
    public int getIndex()
    {
        return table.currentRow;
    }

    /**
     * Gets the integer data of this row.
     *
     * @return the integer data of this row
     */
    @Override
    public int[] getCounts()
    {
        // Fails with a NullPointerException when the table was built without integer data.
        return table.intData[table.currentRow];
    }

    /**
     * Gets the source table for this view.
     *
     * @return the table
     */
    @Override
    public DataTable getTable()
    {
        return table.self;
    }

}
