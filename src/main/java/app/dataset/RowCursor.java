package app.dataset;

import java.util.Iterator;

/**
 * Provides a mobile pointer throughout the rows of a matrix of a {@link DataTable} object.  It does
 * this through the {@link DataRow} interface.
 */
class RowCursor implements Iterator {

    final MemoryTable table;

    RowCursor(MemoryTable table)
    {
        this.table = table;
    }

    /**
     * Gets the next row of the matrix.
     *
     * @return a DataRow object
     */
    @Override
    public Object next()
    {
        return advance();
    }

    /**
     * Tells whether there is a row after the current one.
     *
     * @return whether another row is available
     */
    @Override
    public boolean hasNext()
    {
        // True while currentRow is below the last row index; for an empty table, currentRow -1 is
        // not below -1, so iteration yields nothing.
        return table.currentRow < table.data.length - 1;
    }

    /**
     * Internal method moves the cursor ahead one row in the matrix and gets it.
     *
     * @return new DataRow
     */
    public DataRow advance()
    {
        // Moves the table's shared currentRow, so any DataRow obtained earlier now views the new
        // row too.
        table.currentRow++;
        return table.rowView;
    }

    /**
     * This method does not apply.
     */
    @Override
    public void remove()
    {
    }

}
