/*
 * Stores, loads, searches and validates price table rows. Each row holds one table cell per
 * column, and a cell is one of the types blank, number_blank, date_blank, single, multi or photo.
 * Rows are keyed by activity id and question id. For an unsaved row, resolvePriceRow builds the
 * cells from the column definitions; a saved row is loaded by findPriceRow, which fetches photo
 * objects and branches by tablecell_id. savePriceRow fills empty cell answers from the row field
 * named by each cell's sku tag, saves the cells through TableCellManager, and stores whether every
 * required cell is answered in the row's isAnswer column. createPhotoRow chains findMatchingRow
 * and resolvePriceRow to build a row that carries one photo.
 */
package com.galdelio.sszq.common.data;

import android.content.Context;
import android.text.TextUtils;

import com.galdelio.common.util.ReflectUtils;
import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.entities.Branch;
import com.galdelio.sszq.common.entities.ColumnDefine;
import com.galdelio.sszq.common.entities.PriceRow;
import com.galdelio.sszq.common.entities.TableCell;
import com.galdelio.sszq.common.entities.TakePhotoObject;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class PriceRowDao {
	private static PriceRowDao instance;
	public static PriceRowDao getInstance() {
		if(instance == null) {
			synchronized(PriceRowDao.class) {
				if(instance == null) {
					instance = new PriceRowDao();
				}
			}
		}
		return instance;
	}
	
	private PriceRowDao() {
		super();
	}

	public void savePriceRow(String activityId, String questionId, PriceRow priceRow) {
		// A row without cells skips both the prefill and the answered check, and is saved with its
		// flag unchanged.
		if(priceRow.getCells().size() > 0) {
			for(TableCell cell : priceRow.getCells()) {
				String fieldValue = null;
				// The sku tag names a field of the PriceRow, which is read by reflection. That
				// field must hold a String, or the cast throws.
				if(!TextUtils.isEmpty(cell.getSku_tag())) {
					fieldValue = (String)ReflectUtils.getFieldValue(cell.getSku_tag(), priceRow);
				}
				switch (cell.getColumn_type()) {
					case "date_blank":
					case "number_blank":
						// An answer the user already gave always wins. Example: an empty number
						// cell whose tagged field holds "12.5" gets the answer "12.5", but a cell
						// already holding "10" keeps it.
						if(!TextUtils.isEmpty(fieldValue) && TextUtils.isEmpty(cell.getNumber_answer())) {
							cell.setNumber_answer(fieldValue);
						}
						break;
					case "blank":
						if(!TextUtils.isEmpty(fieldValue) && TextUtils.isEmpty(cell.getString_answer())) {
							cell.setString_answer(fieldValue);
						}
						break;
					case "single":
					case "multi":
						boolean hasSelected = false;
						for(Branch branch : cell.getBranches()) {
							if(branch.isSelected()) {
								hasSelected = true;
								break;
							}
						}
						// The selection is only prefilled when no branch is selected yet. Branches
						// whose display value equals the field value become selected and all
						// others are cleared. If none match, all stay unselected.
						if(!hasSelected&&!TextUtils.isEmpty(fieldValue)) {
							for(Branch branch : cell.getBranches()) {
								if(branch.getDisplay_value().equals(fieldValue)) {
									branch.setSelected(true);
								}else {
									branch.setSelected(false);
								}
							}
						}
						break;
					case "photo":
						break;
				}
			}
			// The cells are saved before the answered flag is computed and the row is saved, so
			// the flag reflects the prefilled answers.
			TableCellManager.getInstance().saveCells(activityId, questionId, priceRow.getCells());
			priceRow.setAnswer(isAllRequiredAnswered(priceRow.getCells()));
		}
		priceRow.setActivity_id(activityId);
		priceRow.setQuestion_id(questionId);
		// saveThrows raises an exception when the save fails.
		priceRow.saveThrows();
	}
	
	public PriceRow findPriceRow(long id) {
		PriceRow row = DataSupport.find(PriceRow.class, id, true);
		// The eager find brings the cells, but the photo objects of photo cells and the branches
		// of single cells are fetched with a separate query per cell.
		if(row.getCells().size() > 0) {
			for(TableCell cell : row.getCells()) {
				switch (cell.getColumn_type()) {
					case "photo":
						cell.setTake_photo_objects(DataSupport.where("tablecell_id = ?", cell.getId() + "").find(TakePhotoObject.class));
						break;
					case "single":
						cell.setBranches(DataSupport.where("tablecell_id = ?", cell.getId() + "").find(Branch.class));
						break;
				}
			}
		}
		return row;
	}
	
	public List<PriceRow> findPriceRows(String activityId,String questionId) {
		// Works like findPriceRow for every row of the question. This costs one extra query per
		// photo or single cell.
		List<PriceRow> rows = DataSupport.where("activity_id = ? and question_id = ?", activityId,questionId).find(PriceRow.class,true);
		for(PriceRow row : rows) {
			for(TableCell cell : row.getCells()) {
				switch (cell.getColumn_type()) {
					case "photo":
						cell.setTake_photo_objects(DataSupport.where("tablecell_id = ?", cell.getId() + "").find(TakePhotoObject.class));
						break;
					case "single":
						cell.setBranches(DataSupport.where("tablecell_id  = ?", cell.getId() + "").find(Branch.class));
						break;
				}
			}
		}
		return rows;
	}
	
	public void deletePriceRows(List<PriceRow> rows) {
		for(PriceRow row : rows) {
			// Each row's cells are deleted by the pricerow_id foreign key before the row itself is
			// deleted.
			DataSupport.deleteAll(TableCell.class, "pricerow_id=?", row.getId() + "");
			row.delete();
		}
	}

	public String getRequiredError(Context context,List<TableCell> columns) {
		
		// Checks the cells in list order and returns the message for the first required cell that
		// is not satisfied, or null when all pass. Column types outside the cases listed here
		// always pass.
		for(TableCell clunm : columns){
			if(!clunm.is_required()){
				continue;
			}
			//必填 || 未填
			switch (clunm.getColumn_type()){
				case "blank":
					if(TextUtils.isEmpty(clunm.getString_answer())){
						return context.getString(R.string.is_must_commit,clunm.getColumn_title());
					}
					break;
				case "date_blank":
					if(TextUtils.isEmpty(clunm.getNumber_answer())){
						return context.getString(R.string.is_must_commit,clunm.getColumn_title());
					}
					break;
				case "multi":
				case "single":
					boolean hasSelected = false;
					for (Branch b : clunm.getBranches()){
						if(b.isSelected()){
							hasSelected = true;
							break;
						}
					}
					if(!hasSelected){
						return context.getString(R.string.is_must_commit,clunm.getColumn_title());
					}
					break;
				case "number_blank":
					if(TextUtils.isEmpty(clunm.getNumber_answer())){
						return context.getString(R.string.is_must_commit,clunm.getColumn_title());
					}
					break;
				case "photo":
					int count = 0;
					// Only photos with a non-empty key count. Example: a minimum of 2 with keys
					// "a" and "" gives a count of 1, so the take-photo message is returned.
					for (TakePhotoObject p : clunm.getTake_photo_objects()) {
						if (!TextUtils.isEmpty(p.getKey())) {
							count++;
						}
					}
					if(count < clunm.getMin_take_photo_count()){
						return context.getString(R.string.is_must_take_photo,clunm.getColumn_title());
					}
					break;
			}
		}
		return null;
	}
	/**
	 * 所有必填列是否都已达到填报要求
	 * @return 都已填报时为 true
	 */
	public boolean isAllRequiredAnswered(List<TableCell> columns){
		// Applies the same checks as getRequiredError, returning false wherever that method would
		// return a message. An empty list, or one without required cells, returns true.
		for(TableCell clunm : columns){
			if(!clunm.is_required()){
				continue;
			}
			//必填 || 未填
			switch (clunm.getColumn_type()){
				case "blank":
					if(TextUtils.isEmpty(clunm.getString_answer())){
						return false;
					}
					break;
				case "date_blank":
					if(TextUtils.isEmpty(clunm.getNumber_answer())){
						return false;
					}
					break;
				case "multi":
				case "single":
					boolean hasSelected = false;
					for (Branch b : clunm.getBranches()){
						if(b.isSelected()){
							hasSelected = true;
							break;
						}
					}
					if(!hasSelected){
						return false;
					}
					break;
				case "number_blank":
					if(TextUtils.isEmpty(clunm.getNumber_answer())){
						return false;
					}
					break;
				case "photo":
					int count = 0;
                    for (TakePhotoObject p : clunm.getTake_photo_objects()) {
                        if (!TextUtils.isEmpty(p.getKey())) {
                            count++;
                        }
                    }
                    if(count < clunm.getMin_take_photo_count()){
                        return false;
                    }
					break;
			}
		}
		return true;
	}
	
	public List<PriceRow> searchPriceRows(String keyword,String activityId,String questionId){
		// The keyword is matched as a substring of either the sku code or the goods name. Only the
		// listed columns are filled in the returned rows, so cells are not loaded.
		return DataSupport.select("goods_name","sku_code","isAnswer","descriptor","filter_types","is_new").where("activity_id = ? and question_id = ? and (sku_code like ? or goods_name like ?)",activityId,questionId,"%"+keyword+"%","%"+keyword+"%").find(PriceRow.class);
	}
	
	public List<PriceRow> findPriceRowsBySku(String activityId,String questionId,String sku){
		// The sku is matched as a substring, so several rows can be returned.
		return DataSupport.where("activity_id = ? and question_id = ? and sku_code like ?",activityId,questionId,"%"+sku+"%").find(PriceRow.class);
	}

	public List<PriceRow> findSortedPriceRows(String activityId,String questionId){
		// isAnswer is stored as 0 or 1, so sorting ascending puts unanswered rows first.
		return DataSupport.select("goods_name","sku_code","isAnswer","descriptor","filter_types","goods_spec").where("activity_id = ? and question_id = ?",activityId,questionId).order("isAnswer asc").find(PriceRow.class);
	}
	
	public int countPriceRows(String activityId,String questionId,boolean isAnswer) {
		// The boolean is bound as the string "1" or "0" to match the stored column.
		return DataSupport.where("activity_id = ? and question_id = ? and isAnswer = ?", activityId,questionId,(isAnswer?1 : 0) + "").count(PriceRow.class);
	}
	
	public PriceRow resolvePriceRow(PriceRow priceRow){
		//已保存的行从本地表加载,未保存的行按列定义初始化单元格
		PriceRow r = null;
		if(priceRow != null) {
			// An id of 0 means the row has never been saved.
			if(priceRow.getId() != 0) {
				r = findPriceRow(priceRow.getId());
			}else {
				r = priceRow;
				List<ColumnDefine> columnDefines = ColumnDefineDao.getInstance().findColumnDefines(r.getActivity_id(), r.getQuestion_id());
				// Any existing cells are thrown away and rebuilt, one per column definition, in
				// the order the definitions were found.
				r.getCells().clear();
				for(ColumnDefine define : columnDefines){
					TableCell cell = new TableCell();
					cell.setActivity_id(r.getActivity_id());
					cell.setQuestion_id(r.getQuestion_id());
					cell.setCell_id(define.getColumn_define_id());
					cell.setColumn_title(define.getColumn_title());
					cell.setColumn_type(define.getColumn_type());
					cell.setSku_tag(define.getSku_tag());
					cell.setIs_required(define.is_required());

					String tag = null;
					if(!TextUtils.isEmpty(cell.getSku_tag())){
						// The tagged field of the row supplies the initial answer, just as in
						// savePriceRow. Here, though, the cell is new, so the value is applied
						// whenever it is not empty.
						tag = (String)ReflectUtils.getFieldValue(cell.getSku_tag(), r);
					}
					
					switch (define.getColumn_type()) {
						case "blank":
							if(!TextUtils.isEmpty(tag)){
								cell.setString_answer(tag);
							}
							break;
						case "date_blank":
						case "number_blank":
							if(!TextUtils.isEmpty(tag)){
								cell.setNumber_answer(tag);
							}
							break;
						case "multi":
						case "single":
							List<Branch> branchList = new ArrayList<>();
							List<Branch> oldBranches = define.getBranches();
							List<Branch> newBranches = new ArrayList<>();
							
							// New Branch objects are created from the definition's branches, so
							// selecting one in the cell never changes the definition's own branch
							// objects.
							newBranches.addAll(oldBranches);							
							for(Branch branch : newBranches){
								Branch b = new Branch();
								b.setServerActivityId(r.getActivity_id());
								b.setServerQuestionId(r.getQuestion_id());
								b.setBranch_id(branch.getBranch_id());
								b.setDisplay_photo(branch.getDisplay_photo());
								b.setDisplay_value(branch.getDisplay_value());
								// Without a tag value, each branch keeps the selection state a new
								// Branch starts with.
								if(!TextUtils.isEmpty(tag)){
									if(branch.getDisplay_value().equals(tag)){
										b.setSelected(true);
									}else{
										b.setSelected(false);
									}
								}
								branchList.add(b);
							}
							cell.setBranches(branchList);
							break;
						case "photo":
							// Photo cells take over the min and max photo counts that
							// getRequiredError and isAllRequiredAnswered check later.
							cell.setMax_take_photo_count(define.getMax_take_photo_count());
							cell.setMin_take_photo_count(define.getMin_take_photo_count());
							break;
					}
					r.getCells().add(cell);
				}
			}
		}
		// A null input returns null.
		return r;
	}
	
	public boolean allRowsAnswered(String activityId,String questionId) {
		// Counts the rows that exist (is_exist 1) but are unanswered (isAnswer 0). The result is
		// true when that count is zero, which includes a question with no rows.
		return DataSupport.where("activity_id = ? and question_id = ? and is_exist = ? and isAnswer = ?", activityId,questionId,"1","0").count(PriceRow.class) == 0;
	}
	
	//为一张照片创建临时PriceRow
	public PriceRow createPhotoRow(String key,String activityId,String questionId){
		// Nothing is saved here; the caller receives the row in memory.
		PriceRow temp = new PriceRow();
		temp.setIs_new(true);
		temp.setIs_scan(false);
		temp.setIs_exist(true);
		// The sku is "new", then the current time in milliseconds, then the last four characters
		// of the activity id. Example: activity "A123456" gives "new" + millis + "3456". An
		// activity id shorter than four characters throws.
		temp.setSku_code("new"+System.currentTimeMillis()+activityId.substring(activityId.length()-4,activityId.length()));
		//复制一份templete 并且此时templete没有填报
		temp = findMatchingRow(temp,activityId,questionId);
		// When no stored row matched, temp still has id 0, so its cells are built from the column
		// definitions.
		temp = resolvePriceRow(temp);
		// Only the first photo column receives the photo, because the method returns right away,
		// and its take_photos list is replaced by a list holding this single key. A row without a
		// photo column gives null.
		for (TableCell tableCell2 : temp.getCells()){
			if(tableCell2.getColumn_type().equals("photo")){
				TakePhotoObject takePhotoObject = new TakePhotoObject();
				takePhotoObject.setKey(key);
				takePhotoObject.setServerActivityId(activityId);
				takePhotoObject.setServerQuestionId(questionId);
				takePhotoObject.setTime(System.currentTimeMillis());
				tableCell2.getTake_photo_objects().add(takePhotoObject);
				List<String> keys = new ArrayList<>();
				keys.add(key);
				tableCell2.setTake_photos(keys);
				return temp;
			}
		}
		return null;
	}
	
	public PriceRow findMatchingRow(PriceRow temp,String activityId,String questionId){
		// An empty sku skips the lookup.
		if(!TextUtils.isEmpty(temp.getSku_code())){
			List<PriceRow> rowList = DataSupport.where("sku_code = ? and activity_id = ? and question_id = ?",temp.getSku_code(),activityId,questionId).find(PriceRow.class);
			// Only a single unique match is used, and it is returned as stored, without its cells.
			// Zero or several matches fall back to temp with its activity and question ids set.
			if(rowList.size() == 1){
				return rowList.get(0);
			}
		}
		temp.setActivity_id(activityId);
		temp.setQuestion_id(questionId);
		return temp;
	}
}
