/*
 * Saves, loads and deletes a table question's content through LitePal with one shared instance,
 * handing rows to TableRowManager and column definitions to ColumnDefineDao.
 */
package com.galdelio.sszq.common.data;

import com.galdelio.sszq.common.entities.ClassDefines;
import com.galdelio.sszq.common.entities.ColumnDefine;
import com.galdelio.sszq.common.entities.TableContent;

import org.litepal.crud.DataSupport;

public class TableContentManager {
    private static TableContentManager instance;

    public static TableContentManager getInstance(){
        if(instance == null){
            synchronized (TableContentManager.class){
                if(instance == null){
                    instance = new TableContentManager();
                }
            }
        }
        return instance;
    }

    private TableContentManager(){
    }

    /**
     * Rows are saved before the content so it can link to them. saveThrows throws on failure
     * rather than returning false.
     */
    public void saveTableContent(String activityId, String questionId, TableContent tableContent){
        if(tableContent.getRows().size() > 0) {
            TableRowManager.getInstance().saveRows(activityId, questionId,tableContent.getRows());
        }
        tableContent.saveThrows();
    }

    /**
     * Rows are replaced only when isloadRows is set; otherwise the rows already on the object
     * stay. Column definitions are always requeried by activity and question id, and class
     * definitions by this content's database id.
     */
    public TableContent loadTableContent(TableContent tableContent, String activityId, String questionId, boolean isloadRows) {
        if (isloadRows) {
            tableContent.setRows(TableRowManager.getInstance().loadRows(activityId,questionId));
        }
        tableContent.setColumn_defines(ColumnDefineDao.getInstance().findColumnDefines(activityId, questionId));
        tableContent.setClass_defines(DataSupport.where("tablecontent_id = ?", tableContent.getId() + "").find(ClassDefines.class));
        return tableContent;
    }

    public void deleteTableContent(TableContent tableContent, String activityId, String questionId) {
        // Does nothing for null or unsaved content. Column and class deletes run only when the
        // in-memory lists are non-empty, so the object's loaded state decides what is removed from
        // the database.
        if (tableContent == null || !tableContent.isSaved()) {
            return;
        }
        if (tableContent.getColumn_defines().size() > 0) {
            DataSupport.deleteAll(ColumnDefine.class, "tablecontent_id=?", tableContent.getId() + "");
        }
        if (tableContent.getClass_defines().size() > 0) {
            DataSupport.deleteAll(ClassDefines.class, "tablecontent_id=?", tableContent.getId() + "");
        }
        if (tableContent.getRows().size() > 0) {
            TableRowManager.getInstance().deleteRows(tableContent.getRows());
        }
        tableContent.delete();
    }
}
