package app.dataset;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Interface contract for data table implementations.
 */
public interface DataTable extends Serializable {

    /**
     * Allows iteration through the data set rows.
     *
     * @return an iterator
     */
    public Iterator iterator();

    /**
     * Gets a row view into this table, at the specific index.
     *
     * @return a row object that views the indicated row
     */
    public DataRow getRow(int index);

    /**
     * Gets the number of columns of the table.
     *
     * @return an int representing the number of columns
     */
    public int getColumnCount();

    /**
     * Gets the number of rows of the table.
     *
     * @return an int representing number of rows
     */
    public int getRowCount();

    /**
     * The attribute types of each column of this table.
     *
     * @return an array of ints, where index is the column and the value is the type
     */
    public int[] getAttributes();

    /**
     * Sets the weighting used for this table.
     *
     * @param weight the weight applied to this table
     */
    public void setWeight(double weight);

    /**
     * Replaces the data of the table.
     *
     * @param intData the integer data
     * @param data    the data of attributes other than alphanumeric types
     */
    public void setData(int[][] intData, double[][] data);

    /**
     * Gets the name of the table.
     *
     * @return the table name as a String
     */
    public String getName();

    /**
     * Gets the integral attribute data of this table.
     *
     * @return a row-major matrix of integer data
     */
    public int[][] getIntData();

    /**
     * Gets the data of this table.
     *
     * @return a row-major matrix of the table values
     */
    public double[][] getData();

    /**
     * Indicates whether this table holds integer data.
     *
     * @return whether or not this table has integer data
     */
    public boolean hasIntData();

}
