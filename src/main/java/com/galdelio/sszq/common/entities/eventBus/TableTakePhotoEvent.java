package com.galdelio.sszq.common.entities.eventBus;

/**
 * A photo taken for a table cell: type "getPhoto", the cell's row and column, and the photo key.
 */
public class TableTakePhotoEvent {
    private String type;
    private int row;
    private int column;
    private String key;

    public TableTakePhotoEvent(String type, int row, int column) {
        this.type = type;
        this.row = row;
        this.column = column;
    }

    public String getType() {
        return type;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
