package app.dataset;

/**
 * Interface contract for data table rows, which is implemented as views into the underlying matrix.
 */
public interface DataRow {

    /**
     * Gets the indicated value.
     *
     * @param column index for column
     * @return value, which may be <code>Double.MAX_VALUE</code> if it is a missing value
     */
    public double getValue(int column);

    /**
     * Sets the indicated value.
     *
     * @param column index for column
     * @param value  value
     */
    public void setValue(int column, double value);

    /**
     * Sets all the values of this row at one time.
     *
     * @param values an array of values, matching the number of columns
     */
    public void setValues(double[] values);

    /**
     * Sets all the indices of this row at one time.
     *
     * @param indices the indices of this row
     */
    public void setIndices(int[] indices);

    /**
     * Gets all values of this row at one time.
     *
     * @return an array of values, indexed by the column
     */
    public double[] getValues();

    /**
     * Gets the index of this row in the table.
     *
     * @return the index of this row
     */
    public int getIndex();

    /**
     * Gets the integer data of this row.
     *
     * @return the integer data of this row
     */
    public int[] getCounts();

    /**
     * Gets the source table for this view.
     *
     * @return a DataTable object
     */
    public DataTable getTable();

}
