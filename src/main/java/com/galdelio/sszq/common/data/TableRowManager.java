/*
 * Saves, loads and deletes table rows together with their cells through one shared instance, and
 * is used by TableContentManager for a table's rows.
 */
package com.galdelio.sszq.common.data;

import com.galdelio.sszq.common.entities.Branch;
import com.galdelio.sszq.common.entities.TableCell;
import com.galdelio.sszq.common.entities.TableRow;
import com.galdelio.sszq.common.entities.TakePhotoObject;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class TableRowManager {
    private static TableRowManager instance;

    public static TableRowManager getInstance(){
        if(instance == null){
            synchronized (TableRowManager.class){
                if(instance == null){
                    instance = new TableRowManager();
                }
            }
        }
        return instance;
    }

    private TableRowManager(){
    }

    /**
     * Returns for null or empty input. Rows whose isChange flag is false are skipped along with
     * their cells, and the cells of changed rows are saved through TableCellManager before the
     * rows themselves.
     */
    public void saveRows(String activityId, String questionId, List<TableRow> rows){

        if(rows == null || rows.size() == 0){
            return;
        }

        List<TableCell> cells = new ArrayList<>();
        List<TableRow> tableRows = new ArrayList<>();

        // only rows marked as changed are saved
        for(TableRow tableRow: rows){
            if(tableRow.isChange) {
                if(tableRow.getCells().size() > 0){
                    cells.addAll(tableRow.getCells());
                }
                tableRows.add(tableRow);
            }
        }

        TableCellManager.getInstance().saveCells(activityId,questionId,cells);

        DataSupport.saveAll(tableRows);
    }

    /**
     * Rows come eagerly with their cells by activity and question id. One extra query per cell
     * then fills branches for single cells or photo objects for photo cells, so n such cells cost
     * n more queries, while other column types keep only the eager data.
     */
    public List<TableRow> loadRows(String activityId, String questionId) {
        long time = System.currentTimeMillis();
        List<TableRow> rows = DataSupport.where("activity_id = ? and question_id = ?", activityId, questionId).find(TableRow.class, true);

        for (TableRow row : rows) {
            for (TableCell cell : row.getCells()) {
                switch (cell.getColumn_type()) {
                    case "single":
                        cell.setBranches(DataSupport.where("tablecell_id  = ?", cell.getId() + "").find(Branch.class));
                        break;
                    case "photo":
                        cell.setTake_photo_objects(DataSupport.where("tablecell_id  = ?", cell.getId() + "").find(TakePhotoObject.class));
                        break;
                }
            }
        }
        // Prints the elapsed load time in milliseconds to standard output.
        System.out.println("get table rows time:" + (System.currentTimeMillis() - time));
        return rows;
    }

    /**
     * Each row's cells are deleted by the row's database id before the row itself.
     */
    public void deleteRows(List<TableRow> tableRows) {
        for (TableRow tableRow : tableRows) {
            DataSupport.deleteAll(TableCell.class, "tablerow_id=?", tableRow.getId() + "");
            tableRow.delete();
        }
    }
}
