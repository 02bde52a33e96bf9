/*
 * Reads the column definitions of one question in one activity from LitePal, through a lazily
 * created singleton.
 */
package com.galdelio.sszq.common.data;

import com.galdelio.sszq.common.entities.ColumnDefine;

import java.util.List;

import org.litepal.crud.DataSupport;

public class ColumnDefineDao {
    private static ColumnDefineDao instance;
    public static ColumnDefineDao getInstance(){
        if(instance==null){
            synchronized (ColumnDefineDao.class){
                if(instance==null){
                    instance = new ColumnDefineDao();
                }
            }
        }
        return instance;
    }

    private ColumnDefineDao(){
        super();
    }

    public List<ColumnDefine> findColumnDefines(String activityId,String questionId){
        // Both ids are bound as string parameters. The eager find also fills each definition's
        // associations, such as the branches used later to build table cells. An empty list comes
        // back when nothing matches.
        List<ColumnDefine> columnDefines = DataSupport.where("activity_id = ? and question_id = ?",activityId,questionId).find(ColumnDefine.class,true);
        return columnDefines;
    }
}
