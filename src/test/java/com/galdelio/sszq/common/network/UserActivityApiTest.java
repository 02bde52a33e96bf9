/*
 * Exercises UserActivityApi against ServerTestBase's server for one signed-in device: task detail,
 * grabbing, listing the user's tasks and submitting answers. A grab stores the task locally
 * through ActivityStore, where the tests read it back. Submission is checked both in the local
 * database and by fetching the detail from the server again.
 */
package com.galdelio.sszq.common.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.data.ActivityStore;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.Question;
import com.galdelio.sszq.common.entities.UserActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.litepal.crud.DataSupport;

/** Tasks of one user (the same device in every test): detail, grab, my list, answer submission. */
public class UserActivityApiTest extends ServerTestBase {
    private static final String SHELF_TASK = "5b0000000000000000000001";
    private static final String PRICE_TASK = "5b0000000000000000000002";
    private static final String OPENING_TASK = "5b0000000000000000000003";

    /**
     * Runs before each test with a fixed device name, so every test here acts as the same user.
     */
    @Before
    public void signIn() {
        signIn("tasks-device");
    }

    @Test
    public void taskDetailCarriesItsPaper() {
        UserActivity task = detail(SHELF_TASK);

        assertEquals("超市货架拍照", task.getTitle());
        assertEquals(5, task.getPaper().getQuestions().size());
    }

    @Test
    public void grabbedTaskReplacesTheLocalCopy() {
        // A local copy is saved first, so the grab must replace it rather than add a second one.
        ActivityStore.getInstance().saveActivity(detail(SHELF_TASK));

        assertEquals("success", grab(SHELF_TASK).getType());
        assertEquals(1, DataSupport.where("activity_id = ?", SHELF_TASK).count(UserActivity.class));
        // The stored status is the one the grab returned, not the one saved beforehand.
        assertEquals("answering", ActivityStore.getInstance().getActivity(SHELF_TASK).getStatus());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void myTasksListTheGrabbedTask() {
        // The grab's result is not checked; the list below must show it took effect.
        grab(PRICE_TASK);

        Result result = new Result();
        UserActivityApi.getInstance().getMyUserActivities(0, 30, result);
        List<UserActivity> mine = (List<UserActivity>) result.get().object;
        assertTrue(mine.stream().anyMatch(ua -> ua.getActivity_id().equals(PRICE_TASK)));
    }

    @Test
    public void submittedAnswersReachTheServerAndMarkTheLocalTask() throws Exception {
        grab(OPENING_TASK);
        // The grabbed task is read from the local store, so the submission carries the stored ids.
        UserActivity task = ActivityStore.getInstance().findFromPaperStore(OPENING_TASK);
        task.getPaper().getQuestions().get(0).setString_answer("8:00-22:00");
        // Start and end are 60000 apart; the location is two numbers.
        task.setStart_answer_time(1000);
        task.setEnd_answer_time(61000);
        task.setAnswer_location(Arrays.asList(116.48, 39.99));

        Result result = new Result();
        UserActivityApi.getInstance().submitUserActivity(task, result);

        assertEquals("success", result.get().getType());
        // Both the local task and its last saved question must be marked submit.
        assertEquals("submit", DataSupport.find(UserActivity.class, task.getId(), false).getStatus());
        assertEquals("submit", DataSupport.findLast(Question.class).getStatus());
        // Fetching the detail again shows what the server kept: its status and the answer.
        UserActivity stored = detail(OPENING_TASK);
        assertEquals("submit", stored.getStatus());
        assertEquals("8:00-22:00", stored.getPaper().getQuestions().get(0).getString_answer());
    }

    private static UserActivity detail(String id) {
        Result result = new Result();
        UserActivityApi.getInstance().getUserActivityDetail(id, result);
        return (UserActivity) result.get().object;
    }

    private static ErrorInfo grab(String id) {
        Result result = new Result();
        UserActivityApi.getInstance().grabUserActivity(id, result);
        return result.get();
    }
}
