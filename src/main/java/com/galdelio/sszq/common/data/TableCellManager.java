/*
 * Saves a list of table cells, stamping each with the activity and question ids. Before one bulk
 * save of the cells, it saves each cell's branches through BranchDao or, for a cell without
 * branches, its photo objects, so children exist before the cells.
 */
package com.galdelio.sszq.common.data;

import com.galdelio.sszq.common.entities.TableCell;
import com.galdelio.sszq.common.entities.TakePhotoObject;

import java.util.List;

import org.litepal.crud.DataSupport;

public class TableCellManager {
    private static TableCellManager instance;

    public static TableCellManager getInstance(){
        if(instance == null){
            synchronized (TableCellManager.class){
                if(instance == null){
                    instance = new TableCellManager();
                }
            }
        }
        return instance;
    }

    private TableCellManager(){
    }

    public void saveCells(String activityId, String questionId, List<TableCell> cells){
        for(TableCell cell: cells){
            cell.setActivity_id(activityId);
            cell.setQuestion_id(questionId);

            if(cell.getBranches().size() > 0){
                BranchDao.getInstance().saveBranches(cell.getBranches());
            }
            else if(cell.getTake_photo_objects().size() > 0){
                TakePhotoObject.saveAll(cell.getTake_photo_objects());
            }
        }
        DataSupport.saveAll(cells);
    }
}
