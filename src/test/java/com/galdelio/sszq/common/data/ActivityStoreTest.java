/*
 * Exercises ActivityStore's save, load, replace, delete and answer-state reset on LitePal tables
 * under Robolectric, using tasks built by SeedTasks.task, some with the table and price-table
 * questions of TABLE_QUESTIONS appended. Each test writes through the store and then checks either
 * the object graph loaded back or raw row counts per activity_id taken straight from DataSupport.
 * Checking both shows that the returned entities and the stored tables agree.
 */
package com.galdelio.sszq.common.data;

import static com.galdelio.sszq.common.data.SeedTasks.PRICE_TASK;
import static com.galdelio.sszq.common.data.SeedTasks.SHELF_TASK;
import static com.galdelio.sszq.common.data.SeedTasks.TABLE_QUESTIONS;
import static com.galdelio.sszq.common.data.SeedTasks.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galdelio.sszq.common.entities.Paper;
import com.galdelio.sszq.common.entities.PriceRow;
import com.galdelio.sszq.common.entities.Question;
import com.galdelio.sszq.common.entities.TableCell;
import com.galdelio.sszq.common.entities.TableRow;
import com.galdelio.sszq.common.entities.UploadFile;
import com.galdelio.sszq.common.entities.UserActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityStoreTest {
    private final ActivityStore store = ActivityStore.getInstance();

    /**
     * Keeps paper order, so one assertion checks both which questions a paper holds and in what
     * order.
     */
    private static List<String> ids(Paper paper) {
        List<String> ids = new ArrayList<>();
        for (Question question : paper.getQuestions()) {
            ids.add(question.getQuestion_id());
        }
        return ids;
    }

    /**
     * Counts stored rows by their activity_id column without going through the store; a count of 0
     * shows a delete reached that table.
     */
    private static int rows(Class<?> type, String activityId) {
        return DataSupport.where("activity_id = ?", activityId).count(type);
    }

    @Test
    public void aTaskIsSavedWithItsPapersLoadedBackAndDeleted() {
        // The appended questions follow the paper's two own questions, so the table question sits
        // at index 2 and the price table at index 3.
        store.saveActivity(task(PRICE_TASK, TABLE_QUESTIONS));

        UserActivity ua = store.getActivity(PRICE_TASK);
        assertEquals("门店价格调查", ua.getTitle());
        assertEquals("西单便利店", ua.getPoi().getName());
        Question table = ua.getPaper().getQuestions().get(2);
        // Row 1 is the second table row; cell 0 is its choice column, whose branches must come
        // back in the order they were sent.
        TableCell cell = table.getTable_content().getRows().get(1).getCells().get(0);
        assertEquals(Arrays.asList("是", "否"), Arrays.asList(cell.getBranches().get(0).getDisplay_value(),
                cell.getBranches().get(1).getDisplay_value()));
        // Cell 0 is the spec column (sku_tag goods_spec), and 550ml is the row's goods_spec, so
        // saving copied the row field into the cell's answer.
        assertEquals("550ml", ua.getPaper().getQuestions().get(3).getPrice_content().getRows().get(0)
                .getCells().get(0).getString_answer());

        store.deleteActivity(PRICE_TASK);
        // After deletion the lookup returns null rather than throwing.
        assertNull(store.getActivity(PRICE_TASK));
    }

    @Test
    public void trainingAndNormalPapersStayApart() {
        store.saveActivity(task(PRICE_TASK, null));

        // Both lookup paths get the same assertions, so each must split normal and training
        // questions the same way.
        for (UserActivity ua : new UserActivity[]{store.getActivity(PRICE_TASK), store.findFromPaperStore(PRICE_TASK)}) {
            assertEquals(Arrays.asList("5e0000000000000000000011", "5e0000000000000000000012"), ids(ua.getPaper()));
            assertEquals(Arrays.asList("5e0000000000000000000013"), ids(ua.getTraining_paper()));
            Question training = ua.getTraining_paper().getQuestions().get(0);
            assertEquals("收银价", training.getBranches().get(1).getDisplay_value());
            // Index 1 is the position of the branch checked just above.
            assertEquals(1, training.getStandard_answer_for_branches().get(0).getBranch_index());
        }
    }

    @Test
    public void deleteRemovesTheTasksPapersQuestionsCellsAndUploadsOnly() {
        store.saveActivity(task(PRICE_TASK, TABLE_QUESTIONS));
        // A second task is saved so the test can show that deletion spares another task's rows.
        store.saveActivity(task(SHELF_TASK, null));
        for (String id : new String[]{PRICE_TASK, SHELF_TASK}) {
            // Uploads are tied to a task only by activity_id.
            UploadFile file = new UploadFile();
            file.setActivity_id(id);
            file.save();
        }

        store.deleteActivity(PRICE_TASK);

        // The simple name is the assertion message, so a failure names the table still holding
        // rows.
        for (Class<?> type : new Class<?>[]{UserActivity.class, Paper.class, Question.class, TableRow.class,
                TableCell.class, PriceRow.class, UploadFile.class}) {
            assertEquals(type.getSimpleName(), 0, rows(type, PRICE_TASK));
        }
        assertEquals(5, store.getActivity(SHELF_TASK).getPaper().getQuestions().size());
        assertEquals(1, rows(UploadFile.class, SHELF_TASK));
    }

    @Test
    public void replacingATaskKeepsOneCopyOfIt() {
        store.saveActivity(task(PRICE_TASK, TABLE_QUESTIONS));
        // Replacing with the same id must drop the old copy before saving, or every count below
        // would double.
        store.replaceActivity(PRICE_TASK, task(PRICE_TASK, TABLE_QUESTIONS));

        assertEquals(1, rows(UserActivity.class, PRICE_TASK));
        // Two papers are the normal and the training paper; 5 questions are 4 normal plus 1
        // training.
        assertEquals(2, rows(Paper.class, PRICE_TASK));
        assertEquals(5, rows(Question.class, PRICE_TASK));
        // 7 cells are 2 table rows × 2 cells plus 1 price row × 3 cells.
        assertEquals(7, rows(TableCell.class, PRICE_TASK));
        assertEquals(4, store.getActivity(PRICE_TASK).getPaper().getQuestions().size());
    }

    @Test
    public void resettingTheAnswerStateClearsTimesAndLocation() {
        UserActivity ua = task(PRICE_TASK, null);
        ua.setStart_answer_time(1000);
        ua.setEnd_answer_time(2000);
        ua.setAnswer_location(Arrays.asList(116.4, 39.9));
        store.saveActivity(ua);

        // getId is read after saveActivity, so it holds the id the save assigned.
        store.resetAnswerState(ua.getId());

        UserActivity reset = store.getActivity(PRICE_TASK);
        // Besides clearing times and location, the reset marks the training paper completed.
        assertTrue(reset.isTraining_paper_completed());
        assertEquals(0, reset.getStart_answer_time());
        assertEquals(0, reset.getEnd_answer_time());
        assertTrue(reset.getAnswer_location().isEmpty());
    }
}
