/*
 * Tests QuestionManager's save, load and delete for single questions on tasks stored through
 * ActivityStore. Each test saves a seeded task, takes a question from the stored paper, changes it
 * in memory, calls the manager and then reloads to see what reached the database. The tests cover
 * choice branches with photos, table rows loaded only on request, saving only table rows flagged
 * as changed, and deletion limited to one question's branches.
 */
package com.galdelio.sszq.common.data;

import static com.galdelio.sszq.common.data.SeedTasks.PRICE_TASK;
import static com.galdelio.sszq.common.data.SeedTasks.SHELF_TASK;
import static com.galdelio.sszq.common.data.SeedTasks.TABLE_QUESTIONS;
import static com.galdelio.sszq.common.data.SeedTasks.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galdelio.sszq.common.entities.Branch;
import com.galdelio.sszq.common.entities.Question;
import com.galdelio.sszq.common.entities.TableContent;
import com.galdelio.sszq.common.entities.TableRow;
import com.galdelio.sszq.common.entities.TakePhotoObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuestionManagerTest {
    private final QuestionManager manager = QuestionManager.getInstance();

    /**
     * Reloads the whole activity on each call, so the question returned shows what is stored, not
     * an earlier object.
     */
    private static Question stored(String activityId, int index) {
        return ActivityStore.getInstance().getActivity(activityId).getPaper().getQuestions().get(index);
    }

    @Test
    public void anAnsweredChoiceComesBackWithItsSelectionAndBranchPhotos() {
        ActivityStore.getInstance().saveActivity(task(SHELF_TASK, null));
        Question question = stored(SHELF_TASK, 0);
        // Only branch 1 is selected and given a photo; branch 0 stays unselected so the check can
        // tell the selection from a blanket one.
        Branch branch = question.getBranches().get(1);
        branch.setSelected(true);
        branch.setTake_photo_count(1);
        TakePhotoObject photo = new TakePhotoObject();
        photo.setKey("freezer.jpg");
        branch.getTake_photo_objects().add(photo);

        manager.saveQuestionContent(question);

        // The same assertions run on loadQuestionWithBranches and on loadQuestion with true.
        for (Question loaded : new Question[]{manager.loadQuestionWithBranches(question.getId()),
                manager.loadQuestion(question.getId(), SHELF_TASK, true)}) {
            assertFalse(loaded.getBranches().get(0).isSelected());
            assertTrue(loaded.getBranches().get(1).isSelected());
            assertEquals("freezer.jpg", loaded.getBranches().get(1).getTake_photo_objects().get(0).getKey());
        }
    }

    @Test
    public void aTableLoadsItsRowsOnlyWhenAskedAndItsDefinesAlways() {
        ActivityStore.getInstance().saveActivity(task(PRICE_TASK, TABLE_QUESTIONS));
        // Index 2 is the table question appended after the paper's own two.
        long id = stored(PRICE_TASK, 2).getId();

        TableContent withRows = manager.loadQuestion(id, PRICE_TASK, true).getTable_content();
        // Rows r1 and r2 come back, each with its choice cell's branches in sent order.
        assertEquals(2, withRows.getRows().size());
        assertEquals("否", withRows.getRows().get(0).getCells().get(0).getBranches().get(1).getDisplay_value());
        assertEquals(2, withRows.getColumn_defines().get(0).getBranches().size());
        assertEquals("饮料", withRows.getClass_defines().get(0).getFirst_class());

        TableContent withoutRows = manager.loadQuestion(id, PRICE_TASK, false).getTable_content();
        // Without rows the list is empty rather than null, since size() is called on it, while
        // both column definitions still load.
        assertEquals(0, withoutRows.getRows().size());
        assertEquals(2, withoutRows.getColumn_defines().size());
    }

    @Test
    public void onlyChangedTableRowsAreSaved() {
        ActivityStore.getInstance().saveActivity(task(PRICE_TASK, TABLE_QUESTIONS));
        Question question = stored(PRICE_TASK, 2);
        TableRow changed = question.getTable_content().getRows().get(0);
        TableRow untouched = question.getTable_content().getRows().get(1);
        // isChange is a public field; only row 0 is flagged.
        changed.isChange = true;
        changed.getCells().get(1).setNumber_answer("6");
        // Row 1 is edited but not flagged, so its stored number answer must stay null as seeded.
        untouched.getCells().get(1).setNumber_answer("9");

        manager.saveQuestionWithTable(PRICE_TASK, question);

        TableContent table = stored(PRICE_TASK, 2).getTable_content();
        assertEquals("6", table.getRows().get(0).getCells().get(1).getNumber_answer());
        assertNull(table.getRows().get(1).getCells().get(1).getNumber_answer());
    }

    @Test
    public void deletingAQuestionRemovesItsOwnBranchesOnly() {
        ActivityStore.getInstance().saveActivity(task(SHELF_TASK, null));

        manager.deleteQuestion(stored(SHELF_TASK, 0), SHELF_TASK);

        // The shelf paper had five questions; one is removed.
        assertEquals(4, ActivityStore.getInstance().getActivity(SHELF_TASK).getPaper().getQuestions().size());
        assertEquals(3, stored(SHELF_TASK, 0).getBranches().size());
        // 3 equals the branches of the new first question, so the deleted question's branches are
        // gone while those remain.
        assertEquals(3, DataSupport.where("question_id is not null").count(Branch.class));
    }
}
