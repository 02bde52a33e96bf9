/*
 * Persists survey questions and their nested content through LitePal, and reloads or deletes them,
 * using one process-wide instance. saveQuestions walks a batch of questions and stamps nested
 * rows, cells and column definitions with the activity and question ids. It also derives values
 * such as prefilled price answers and order totals, and gathers the dependent objects into
 * per-type lists that are saved in bulk before the questions themselves. The load methods find a
 * question eagerly and then refill its type-specific content through TableContentManager,
 * PriceContentDao or OrderContentDao. deleteQuestion removes that content before the question row,
 * and in every path the question's type string decides which nested structure is touched.
 */
package com.galdelio.sszq.common.data;

import android.text.TextUtils;

import com.galdelio.common.util.ReflectUtils;
import com.galdelio.sszq.common.entities.Branch;
import com.galdelio.sszq.common.entities.ClassDefines;
import com.galdelio.sszq.common.entities.ColumnDefine;
import com.galdelio.sszq.common.entities.OptionalQuestionBranch;
import com.galdelio.sszq.common.entities.OrderRow;
import com.galdelio.sszq.common.entities.PriceRow;
import com.galdelio.sszq.common.entities.Question;
import com.galdelio.sszq.common.entities.TableCell;
import com.galdelio.sszq.common.entities.TableContent;
import com.galdelio.sszq.common.entities.TableRow;
import com.galdelio.sszq.common.entities.TakePhotoObject;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class QuestionManager {
    public static final String QUESTION_PRIMARY_KEY = "questionPrimaryKey";

    private static QuestionManager instance;

    /**
     * Creates the shared instance lazily; the second null check inside the lock stops two threads
     * that both saw null from each constructing one.
     */
    public static QuestionManager getInstance() {
        if (instance == null) {
            synchronized (QuestionManager.class) {
                if (instance == null) {
                    instance = new QuestionManager();
                }
            }
        }
        return instance;
    }

    private QuestionManager() {
    }

    /**
     * Returns at once for a null or empty list. Otherwise each question gets activityId, and
     * children from all questions are pooled so each entity type costs one saveAll call rather
     * than one per question.
     */
    public void saveQuestions(String activityId, List<Question> questions) {
        if (questions == null || questions.size() == 0) {
            return;
        }

        // Each list gathers one entity type across the whole batch for a single bulk save after
        // the loop. The video, audio, price and order lists are raw lists, so any element type is
        // accepted.
        List videoDescriptions = new ArrayList<>();
        List audioDescriptions = new ArrayList<>();
        List<TakePhotoObject> photoObjects = new ArrayList<>();
        List<OptionalQuestionBranch> optionalQuestionBranches = new ArrayList<>();
        List<ColumnDefine> columnDefines = new ArrayList<>();
        List<ClassDefines> classDefines = new ArrayList<>();
        List<Branch> branches = new ArrayList<>();
        List<TableCell> tableCells = new ArrayList<>();
        List<TableRow> tableRows = new ArrayList<>();
        List<TableCell> priceCells = new ArrayList<>();
        List<PriceRow> priceRows = new ArrayList<>();
        List<OrderRow> orderRows = new ArrayList<>();
        List<TableContent> tableContents = new ArrayList<>();
        List priceContents = new ArrayList<>();
        List orderContents = new ArrayList<>();
        for (Question question : questions) {
            question.setActivity_id(activityId);
            // A description is queued only when it has a key and is not yet stored, so
            // descriptions already in the database are not written again when a batch is re-saved.
            if (question.getDescription_video() != null && !TextUtils.isEmpty(question.getDescription_video().getVideo_key())
                    && !question.getDescription_video().isSaved()) {
                videoDescriptions.add(question.getDescription_video());
            }
            if (question.getDescription_audio() != null && !TextUtils.isEmpty(question.getDescription_audio().getKey())
                    && !question.getDescription_audio().isSaved()) {
                audioDescriptions.add(question.getDescription_audio());
            }
            // Question-level photo objects are queued whenever present, with no saved-state check,
            // so a re-save writes them again.
            if (question.getTake_photo_objects().size() > 0) {
                photoObjects.addAll(question.getTake_photo_objects());
            }

            //获取跳题和标准答案
            if (question.getOptional_question_branches().size() > 0 && !question.getOptional_question_branches().get(0).isSaved()) {
                optionalQuestionBranches.addAll(question.getOptional_question_branches());
            }

            if (question.getStandard_answer_for_branches().size() > 0 && !question.getStandard_answer_for_branches().get(0).isSaved()) {
                optionalQuestionBranches.addAll(question.getStandard_answer_for_branches());
            }

            // Choice types share one path, and their branches plus each branch's photo objects are
            // queued. A type matching no case contributes only the parts collected above and the
            // question row.
            switch (question.getType()) {
                case "single":
                case "picture_single":
                case "multi":
                case "picture_multi":
                case "logic_single": {
                    for (Branch branch : question.getBranches()) {
                        if (branch.getTake_photo_objects().size() > 0) {
                            photoObjects.addAll(branch.getTake_photo_objects());
                        }
                    }
                    branches.addAll(question.getBranches());
                    break;
                }
                // Every row and cell is stamped with the activity id and the question's
                // question_id. TableRowManager.loadRows later finds rows by exactly these two
                // columns.
                case "table": {
                    if (question.getTable_content() != null) {
                        if (question.getTable_content().getRows().size() > 0) {
                            for (TableRow tableRow : question.getTable_content().getRows()) {
                                tableRow.setActivity_id(activityId);
                                tableRow.setQuestion_id(question.getQuestion_id());
                                if (tableRow.getCells().size() > 0) {
                                    for (TableCell tableCell : tableRow.getCells()) {
                                        tableCell.setActivity_id(activityId);
                                        tableCell.setQuestion_id(question.getQuestion_id());
                                        // A cell with branches contributes those branches and
                                        // their photos. Its own photo objects are queued only when
                                        // it has no branches.
                                        if (tableCell.getBranches().size() > 0) {
                                            for (Branch branch : tableCell.getBranches()) {
                                                if (branch.getTake_photo_objects().size() > 0) {
                                                    photoObjects.addAll(branch.getTake_photo_objects());
                                                }
                                            }
                                            branches.addAll(tableCell.getBranches());
                                        }
                                        else if(tableCell.getTake_photo_objects().size() > 0){
                                            photoObjects.addAll(tableCell.getTake_photo_objects());
                                        }
                                    }
                                    tableCells.addAll(tableRow.getCells());
                                }
                            }
                            tableRows.addAll(question.getTable_content().getRows());
                        }
                        if (question.getTable_content().getColumn_defines().size() > 0) {
                            for (ColumnDefine columnDefine : question.getTable_content().getColumn_defines()) {
                                columnDefine.setActivity_id(activityId);
                                columnDefine.setQuestion_id(question.getQuestion_id());

                                if (columnDefine.getBranches().size() > 0) {
                                    for (Branch branch : columnDefine.getBranches()) {
                                        if (branch.getTake_photo_objects().size() > 0) {
                                            photoObjects.addAll(branch.getTake_photo_objects());
                                        }
                                    }
                                    branches.addAll(columnDefine.getBranches());
                                }
                            }
                            columnDefines.addAll(question.getTable_content().getColumn_defines());
                        }
                        if (question.getTable_content().getClass_defines().size() > 0) {
                            classDefines.addAll(question.getTable_content().getClass_defines());
                        }
                        // Records the row count, so a table with 12 rows stores 12. This runs even
                        // when there are no rows, giving 0.
                        question.getTable_content().setTotalNumber(question.getTable_content().getRows().size());
                        tableContents.add(question.getTable_content());
                    }
                    break;
                }
                // Each price cell may be prefilled from its row. Existing answers and selections
                // always win over the prefill, so user input survives a re-save.
                case "price_table": {
                    if (question.getPrice_content() != null) {
                        if (question.getPrice_content().getRows().size() > 0) {
                            for (PriceRow priceRow : question.getPrice_content().getRows()) {
                                for (TableCell priceCell : priceRow.getCells()) {
                                    priceCell.setActivity_id(activityId);
                                    priceCell.setQuestion_id(question.getQuestion_id());
                                    String fieldValue = null;
                                    if (!TextUtils.isEmpty(priceCell.getSku_tag())) {
                                        // The value returned by ReflectUtils.getFieldValue for the
                                        // cell's sku_tag and this row is cast to String. It stays
                                        // null when the tag is empty, which disables every prefill
                                        // below.
                                        fieldValue = (String) ReflectUtils.getFieldValue(priceCell.getSku_tag(), priceRow);
                                    }
                                    // A column type matching no case gets no prefill, and only the
                                    // cell itself is saved.
                                    switch (priceCell.getColumn_type()) {
                                        case "blank":
                                            if(!TextUtils.isEmpty(fieldValue) && TextUtils.isEmpty(priceCell.getString_answer())) {
                                                priceCell.setString_answer(fieldValue);
                                            }
                                            break;
                                        case "number_blank":
                                        case "date_blank":
                                            if(!TextUtils.isEmpty(fieldValue) && TextUtils.isEmpty(priceCell.getNumber_answer())) {
                                                priceCell.setNumber_answer(fieldValue);
                                            }
                                            break;
                                        case "single":
                                        case "multi": {
                                            // The prefill applies only when no branch is selected
                                            // yet. Then the branch whose display value equals the
                                            // field value is selected and every other branch is
                                            // cleared. For example, a value "L" with branches S, M
                                            // and L selects only L, and a value matching none
                                            // leaves all unselected.
                                            boolean hasSelected = false;
                                            for (Branch branch : priceCell.getBranches()) {
                                                if (branch.isSelected()) {
                                                    hasSelected = true;
                                                    break;
                                                }
                                            }
                                            if(!hasSelected && !TextUtils.isEmpty(fieldValue)) {
                                                for (Branch branch : priceCell.getBranches()) {
                                                    if (branch.getDisplay_value().equals(fieldValue)) {
                                                        branch.setSelected(true);
                                                    } else {
                                                        branch.setSelected(false);
                                                    }
                                                }
                                            }
                                            // Branches are queued whether or not the prefill
                                            // changed them.
                                            branches.addAll(priceCell.getBranches());
                                            break;
                                        }
                                        case "photo":
                                            if (priceCell.getTake_photo_objects().size() > 0) {
                                                photoObjects.addAll(priceCell.getTake_photo_objects());
                                            }
                                            break;
                                    }
                                }
                                priceCells.addAll(priceRow.getCells());
                                priceRow.setActivity_id(activityId);
                                priceRow.setQuestion_id(question.getQuestion_id());
                                // This runs after the cells are prefilled, so the flag from
                                // PriceRowDao.isAllRequiredAnswered reflects the prefilled answers
                                // as well as typed ones.
                                priceRow.setAnswer(PriceRowDao.getInstance().isAllRequiredAnswered(priceRow.getCells()));
                            }
                            priceRows.addAll(question.getPrice_content().getRows());
                        }
                        if (question.getPrice_content().getColumn_defines().size() > 0) {
                            for (ColumnDefine columnDefine : question.getPrice_content().getColumn_defines()) {
                                columnDefine.setActivity_id(activityId);
                                columnDefine.setQuestion_id(question.getQuestion_id());

                                if (columnDefine.getBranches().size() > 0) {
                                    for (Branch branch : columnDefine.getBranches()) {
                                        if (branch.getTake_photo_objects().size() > 0) {
                                            photoObjects.addAll(branch.getTake_photo_objects());
                                        }
                                    }
                                    branches.addAll(columnDefine.getBranches());
                                }
                            }
                            columnDefines.addAll(question.getPrice_content().getColumn_defines());
                        }
                        priceContents.add(question.getPrice_content());
                    }
                    break;
                }
                case "order_table": {
                    if (question.getOrder_content() != null) {
                        if (question.getOrder_content().getRows().size() > 0) {
                            // The total is the sum of count times price over all rows. For
                            // example, rows (2, 3.5) and (1, 10) give 17.0. It is only reset when
                            // rows exist, so an order with no rows keeps its existing total.
                            double total_price = 0;
                            for (OrderRow orderRow : question.getOrder_content().getRows()) {
                                orderRow.setActivity_id(activityId);
                                orderRow.setQuestion_id(question.getQuestion_id());
                                total_price += orderRow.getCount() * orderRow.getPrice();
                            }
                            orderRows.addAll(question.getOrder_content().getRows());
                            question.getOrder_content().setTotal_price(total_price);
                        }
                        // The order signature is stored as a photo object alongside the other
                        // photos.
                        if (question.getOrder_content().getOrder_signature() != null) {
                            photoObjects.add(question.getOrder_content().getOrder_signature());
                        }
                        orderContents.add(question.getOrder_content());
                    }
                    break;
                }
            }
        }

        // Dependents are saved first and questions last, because LitePal records an association
        // only to an object that already has a database id.
        if (videoDescriptions.size() > 0) {
            DataSupport.saveAll(videoDescriptions);
        }

        if (audioDescriptions.size() > 0) {
            DataSupport.saveAll(audioDescriptions);
        }

        if (photoObjects.size() > 0) {
            DataSupport.saveAll(photoObjects);
        }

        if (optionalQuestionBranches.size() > 0) {
            DataSupport.saveAll(optionalQuestionBranches);
        }

        if (branches.size() > 0) {
            DataSupport.saveAll(branches);
        }

        if (columnDefines.size() > 0) {
            DataSupport.saveAll(columnDefines);
        }

        if (classDefines.size() > 0) {
            DataSupport.saveAll(classDefines);
        }

        // Cells are saved before rows and rows before table contents, so each parent can reference
        // saved children. Table contents are written only when some question in the batch had
        // rows.
        if (tableRows.size() > 0) {
            if (tableCells.size() > 0) {
                DataSupport.saveAll(tableCells);
            }
            DataSupport.saveAll(tableRows);
            DataSupport.saveAll(tableContents);
        }

        // Uses the same cells, then rows, then contents order as tables. Price contents are
        // skipped when the batch holds no price rows.
        if (priceRows.size() > 0) {
            if (priceCells.size() > 0) {
                DataSupport.saveAll(priceCells);
            }
            DataSupport.saveAll(priceRows);
            DataSupport.saveAll(priceContents);
        }

        // Order contents are saved only when at least one order row exists in the batch.
        if (orderRows.size() > 0) {
            DataSupport.saveAll(orderRows);
            DataSupport.saveAll(orderContents);
        }

        // Saved last, so links to every child saved above can be recorded.
        DataSupport.saveAll(questions);
    }

    /**
     * Stores only the question row with the given activity id and leaves nested content untouched.
     * saveThrows raises a LitePal exception on failure instead of returning false.
     */
    public void saveQuestion(String activityId, Question question) {
        question.setActivity_id(activityId);
        question.saveThrows();
    }

    /**
     * Table content, with its changed rows and cells, is saved before the question so the question
     * can link to it.
     */
    public void saveQuestionWithTable(String activityId, Question question) {
        if (question.getTable_content() != null) {
            TableContentManager.getInstance().saveTableContent(activityId, question.getQuestion_id(), question.getTable_content());
        }

        question.setActivity_id(activityId);
        question.saveThrows();
    }

    /**
     * Saves the question's own photo objects and, for choice types, its branches through BranchDao
     * before the question row. Unlike saveQuestions, it leaves activity_id as it is and ignores
     * table, price and order content.
     */
    public void saveQuestionContent(Question question) {
        if (question.getTake_photo_objects().size() > 0) {
            TakePhotoObject.saveAll(question.getTake_photo_objects());
        }
        switch (question.getType()) {
            case "single":
            case "picture_single":
            case "multi":
            case "picture_multi":
            case "logic_single": {
                BranchDao.getInstance().saveBranches(question.getBranches());
                break;
            }
        }
        question.saveThrows();
    }

    /**
     * Finds the question eagerly by primary key and rebuilds its type-specific content.
     * isLoadContent is passed on to the table, price or order loader.
     */
    public Question loadQuestion(long id, String activity_id, boolean isLoadContent){
        Question question = DataSupport.find(Question.class, id, true);

        switch (question.getType()) {
            case "single":
            case "picture_single":
            case "multi":
            case "picture_multi":
            case "logic_single": {
                List<Branch> branches = new ArrayList<>();
                for (Branch branch : question.getBranches()) {
                    // Only branches that expect photos are refetched eagerly so that their own
                    // associated photo objects are loaded too. The others keep the copy from the
                    // question's eager load, which saves one query each.
                    if(branch.getTake_photo_count() > 0) {
                        branches.add(DataSupport.find(Branch.class, branch.getId(), true));
                    }
                    else{
                        branches.add(branch);
                    }
                }
                question.setBranches(branches);
                break;
            }
            case "table": {
                question.setTable_content(TableContentManager.getInstance().loadTableContent(question.getTable_content(),
                        activity_id, question.getQuestion_id(), isLoadContent));
                break;
            }
            case "price_table": {
                question.setPrice_content(PriceContentDao.getInstance().loadPriceContent(question.getPrice_content(),
                        activity_id, question.getQuestion_id(), isLoadContent));
                break;
            }
            case "order_table": {
                // Order content is looked up again by its own database id rather than taken from
                // the eager load.
                question.setOrder_content(OrderContentDao.getInstance().findOrderContent(question.getOrder_content().getId(), isLoadContent));
                break;
            }
        }
        return question;
    }

    /**
     * Returns null, not an empty list, when paper_id is 0 or activity_id is null. Otherwise every
     * question of that paper in the activity is rebuilt as in loadQuestion, with content always
     * loaded.
     */
    public List<Question> loadQuestions(long paper_id, String activity_id) {
        if(paper_id == 0 || activity_id == null) {
            return null;
        }
        // paper_id is turned into a string by concatenation, because LitePal where arguments are
        // strings.
        List<Question> questions = DataSupport.where("paper_id = ? and activity_id = ?", paper_id + "", activity_id).find(Question.class, true);

        for (Question question : questions) {
            switch (question.getType()) {
                case "single":
                case "picture_single":
                case "multi":
                case "picture_multi":
                case "logic_single": {
                    List<Branch> branches = new ArrayList<>();
                    for (Branch branch : question.getBranches()) {
                        if(branch.getTake_photo_count() > 0) {
                            branches.add(DataSupport.find(Branch.class, branch.getId(), true));
                        }
                        else{
                            branches.add(branch);
                        }
                    }
                    question.setBranches(branches);
                    break;
                }
                case "table": {
                    question.setTable_content(TableContentManager.getInstance().loadTableContent(question.getTable_content(), activity_id, question.getQuestion_id(), true));
                    break;
                }
                case "price_table": {
                    question.setPrice_content(PriceContentDao.getInstance().loadPriceContent(question.getPrice_content(), activity_id, question.getQuestion_id(), true));
                    break;
                }
                case "order_table": {
                    question.setOrder_content(OrderContentDao.getInstance().findOrderContent(question.getOrder_content().getId(), true));
                    break;
                }
            }
        }
        return questions;
    }

    /**
     * Unlike loadQuestion, every branch is refetched eagerly whatever its photo count. Table,
     * price and order content is left as the eager find returned it.
     */
    public Question loadQuestionWithBranches(long question_primary_key){
        Question question = DataSupport.find(Question.class, question_primary_key, true);

        switch (question.getType()) {
            case "single":
            case "picture_single":
            case "multi":
            case "picture_multi":
            case "logic_single": {
                List<Branch> branches = new ArrayList<>();

                for (Branch branch : question.getBranches()) {
                    branches.add(DataSupport.find(Branch.class, branch.getId(), true));
                }

                question.setBranches(branches);
                break;
            }
        }
        return question;
    }

    /**
     * Does nothing for a null or never-saved question. Type-specific content is removed before the
     * question row.
     */
    public void deleteQuestion(Question question, String activityId) {
        if (question == null || !question.isSaved()) {
            return;
        }
        switch (question.getType()) {
            case "single":
            case "picture_single":
            case "multi":
            case "picture_multi":
            case "logic_single": {
                // Branches are matched by the question's database id, not by its question_id
                // string.
                DataSupport.deleteAll(Branch.class, "question_id=?", question.getId() + "");
                break;
            }
            case "table": {
                TableContentManager.getInstance().deleteTableContent(question.getTable_content(), activityId, question.getQuestion_id());
                break;
            }
            case "price_table": {
                PriceContentDao.getInstance().deletePriceContent(question.getPrice_content());
                break;
            }
            case "order_table": {
                OrderContentDao.getInstance().deleteOrderContent(question.getOrder_content());
                break;
            }
        }
        question.delete();
    }
}
