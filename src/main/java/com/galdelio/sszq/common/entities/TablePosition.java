package com.galdelio.sszq.common.entities;

/**
 * Row and column of a table cell, kept as a view tag.
 */
public class TablePosition {
    private int row;
    private int column;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }
}
