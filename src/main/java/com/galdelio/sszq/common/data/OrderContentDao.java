/*
 * Finds, deletes and resets order content records with LitePal through a lazily created singleton.
 * Deleting removes the order rows by their foreign key before the parent row, and resetting clears
 * totals, the signature and the remark, and zeroes the row counts in the database and in memory.
 */
package com.galdelio.sszq.common.data;

import com.galdelio.sszq.common.entities.OrderContent;
import com.galdelio.sszq.common.entities.OrderRow;

import org.litepal.crud.DataSupport;

public class OrderContentDao {

	private static OrderContentDao instance;
	public static OrderContentDao getInstance() {
		if(instance == null) {
			synchronized(OrderContentDao.class) {
				if(instance == null) {
					instance = new OrderContentDao();
				}
			}
		}
		return instance;
	}
	
	private OrderContentDao() {
		super();
	}
	
	public OrderContent findOrderContent(long id,boolean isEager) {
		return DataSupport.find(OrderContent.class, id, isEager);
	}
	
	public void deleteOrderContent(OrderContent orderContent) {
		if(orderContent != null && orderContent.isSaved()) {
			// The child rows are removed with a raw condition on the ordercontent_id column before
			// the parent row is deleted, so no rows are left pointing at a missing parent.
			if(orderContent.getRows().size() > 0) {
				DataSupport.deleteAll(OrderRow.class, "ordercontent_id=?", orderContent.getId() + "");
			}
			
			DataSupport.delete(OrderContent.class, orderContent.getId());
		}
	}
	
	public OrderContent resetOrderContent(String activityId,OrderContent orderContent){
		orderContent.setTotal_price(0);
		if(orderContent.getOrder_signature() != null){
			// The signature record is deleted from the database first, and only then detached, so
			// that saving the content does not keep a reference to it.
			orderContent.getOrder_signature().delete();
			orderContent.setOrder_signature(null);
		}
		orderContent.setOrder_salesman_remark(null);
		OrderRow orderRow = new OrderRow();
		// setToDefault marks the count column so that updateAll writes its default value. This
		// resets every OrderRow stored for the activity, not only the rows of this content.
		orderRow.setToDefault("count");
		orderRow.updateAll("activity_id = ?", activityId);
		// The database update does not touch objects already in memory, so the loaded rows are
		// zeroed by hand to match.
		for(OrderRow row : orderContent.getRows()){
			row.setCount(0);
		}
		orderContent.save();
		return orderContent;
	}
}
