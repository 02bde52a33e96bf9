/*
 * Loads and deletes the price content of a question. Loading attaches the price rows and column
 * definitions found by activity and question id, and deleting removes the column definitions, the
 * rows with their cells, and then the content itself.
 */
package com.galdelio.sszq.common.data;

import com.galdelio.sszq.common.entities.ColumnDefine;
import com.galdelio.sszq.common.entities.PriceContent;

import org.litepal.crud.DataSupport;

public class PriceContentDao {
	private static PriceContentDao instance;
	
	private PriceContentDao() {
		super();
	}
	
	public static PriceContentDao getInstance() {
		if(instance == null) {
			synchronized(PriceContentDao.class){
				if(instance == null) {
					instance = new PriceContentDao();
				}
			}
		}
		return instance;
	}
	
	/**
	 * The rows are only fetched when isLoadRows is true, while the column definitions are always
	 * replaced. The same object is filled in and returned.
	 */
	public PriceContent loadPriceContent(PriceContent priceContent,String activityId,String questionId,boolean isLoadRows) {
		if(isLoadRows) {
			priceContent.setRows(PriceRowDao.getInstance().findPriceRows(activityId, questionId));
		}
		priceContent.setColumn_defines(ColumnDefineDao.getInstance().findColumnDefines(activityId, questionId));
		return priceContent;
	}
	
	public void deletePriceContent(PriceContent priceContent) {
		if(priceContent != null && priceContent.isSaved()) {
			if(priceContent.getColumn_defines().size() > 0) {
				// Column definitions are removed with a raw condition on the pricecontent_id
				// foreign key column.
				DataSupport.deleteAll(ColumnDefine.class, "pricecontent_id=?", priceContent.getId() + "");
			}
			
			if(priceContent.getRows().size() > 0) {
				// Rows go through PriceRowDao so that each row's table cells are deleted along
				// with it.
				PriceRowDao.getInstance().deletePriceRows(priceContent.getRows());
			}
			priceContent.delete();
		}
	}
}
