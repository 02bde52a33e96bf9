/*
 * Covers the price-check flow on a task fetched and stored by StoredTask. The goods list is
 * searched and opened, and the price screen steps between goods and refuses to save until the
 * required price is filled. A new good is saved, then deleted when opened again. SkuPopup sends
 * the chosen row back through a Handler message. The test object registers itself on EventBus
 * during a save, and onOtherEvent records each event type in events. Intents are built with the
 * extras the calling screens pass, and each result is handed back with the intent that started the
 * activity.
 */
package com.galdelio.sszq.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.data.PriceRowDao;
import com.galdelio.sszq.common.entities.PriceRow;
import com.galdelio.sszq.common.entities.Question;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.entities.eventBus.OtherEvent;
import com.galdelio.sszq.common.widgets.SkuPopup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PriceCheckActivityTest extends ServerTestBase {
    /**
     * JUnit creates a new test instance for each test, so this list starts empty in every test.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * EventBus calls this for every OtherEvent posted while the test is registered, which is only
     * around the save in the first test.
     */
    @Subscribe
    public void onOtherEvent(OtherEvent<?> event) {
        events.add(event.getType());
    }

    /**
     * The row travels as an extra, so the screen works on the object passed in, not on a database
     * lookup.
     */
    private static Intent priceCheck(UserActivity task, PriceRow row) {
        // As PriceFragment starts it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PriceCheckActivity.class);
        intent.putExtra("activity_id", StoredTask.ID);
        intent.putExtra("question_id", StoredTask.PRICE_QUESTION);
        intent.putExtra("ua_name", task.getTitle());
        intent.putExtra("question_title", "饮料价格");
        intent.putExtra("poi_name", task.getPoi().getName());
        intent.putExtra("photo_size", 50);
        intent.putExtra("isDisableOperation", false);
        intent.putExtra("file_dir", task.getFileDir());
        intent.putExtra("isScan", false);
        intent.putExtra("priceRow", row);
        return intent;
    }

    /** Goods rows shown, without the list's refresh header and footers. */
    private static int rows(ListView list) {
        // For example, an adapter count of 5 with one header and two footers leaves 2 goods rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The cell list's input at position, laid out. */
    private static EditText input(PriceCheckActivity screen, int position) {
        ListView cells = (ListView) screen.findViewById(R.id.lvCells);
        // populateItems lays out the child views; without it getChildAt returns null. Position is
        // a child index, so it must be a cell that has been laid out.
        shadowOf(cells).populateItems();
        return (EditText) cells.getChildAt(position).findViewById(R.id.et);
    }

    @Test
    public void goodsAreSearchedSteppedThroughAndSavedOnceRequiredCellsAreFilled() {
        signIn("price-device");
        UserActivity task = StoredTask.fetchAndStore();
        Question question = task.getPaper().getQuestions().get(1);
        // As PriceFragment starts the goods list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchGoodsActivity.class);
        intent.putExtra("activity_id", StoredTask.ID);
        intent.putExtra("questionPrimaryKey", question.getId());
        intent.putExtra("ua_name", task.getTitle());
        intent.putExtra("photo_size", 50);
        intent.putExtra("isPreview", false);
        intent.putExtra("file_dir", task.getFileDir());
        SearchGoodsActivity goods = Robolectric.buildActivity(SearchGoodsActivity.class, intent).setup().get();
        ListView list = (ListView) goods.findViewById(R.id.lvGoods);
        // The stored task's price question holds two goods, and the first-class label shows that
        // count in brackets.
        await(() -> rows(list) == 2);
        assertEquals("品类(2)", ((TextView) goods.findViewById(R.id.tvFirstClass)).getText().toString());

        ((EditText) goods.findViewById(R.id.etSearchKey)).setText("绿茶");
        goods.findViewById(R.id.ivSearch).performClick();
        // Searching narrows the list to the one matching good; clearing the search brings both
        // back.
        assertEquals(1, rows(list));
        goods.findViewById(R.id.tvClearSearch).performClick();
        // List position 1 is the first good after the header, so the screen opens at currentIndex
        // 0.
        shadowOf(list).performItemClick(1);
        // The intent was started for a result and is reused to build the price screen and later to
        // hand its result back.
        Intent opened = shadowOf(goods).getNextStartedActivityForResult().intent;
        assertEquals(0, opened.getIntExtra("currentIndex", -1));

        // Registered before the screen is built and unregistered only after the save, so events
        // posted during the save are caught.
        EventBus.getDefault().register(this);
        PriceCheckActivity screen = Robolectric.buildActivity(PriceCheckActivity.class, opened).setup().get();
        String first = ((TextView) screen.findViewById(R.id.tvGoodsName)).getText().toString();
        screen.findViewById(R.id.tvNext).performClick();
        // Which good shows first is not fixed here; whichever it is, Next shows the other one.
        assertEquals(first.equals("矿泉水") ? "绿茶" : "矿泉水", ((TextView) screen.findViewById(R.id.tvGoodsName)).getText().toString());
        // Next is disabled on the last of the two goods.
        assertFalse(screen.findViewById(R.id.tvNext).isEnabled());

        // The price is required: saving without it is refused.
        screen.findViewById(R.id.tvSave).performClick();
        assertEquals(screen.getString(R.string.is_must_commit, "价格"), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // Cell 1 is the price input; a second of looper time passes before saving.
        input(screen, 1).setText("3.5");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.tvSave).performClick();
        EventBus.getDefault().unregister(this);

        assertTrue(screen.isFinishing());
        assertEquals("rowChange", shadowOf(screen).getResultIntent().getStringExtra("checkType"));
        assertTrue(events.contains("upload_price_question_progress"));
        // After the save, one row of this question is counted with the flag set to true.
        assertEquals(1, PriceRowDao.getInstance().countPriceRows(StoredTask.ID, StoredTask.PRICE_QUESTION, true));
        // Handing the result back makes the goods list reload, and its loading dialog closing
        // marks the end of that work.
        shadowOf(goods).receiveResult(opened, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        await(() -> !goods.loadingDialog.isShowing());
    }

    @Test
    public void anAddedGoodIsSavedThenDeleted() {
        signIn("price-device");
        UserActivity task = StoredTask.fetchAndStore();
        PriceRow added = new PriceRow();
        added.setActivity_id(StoredTask.ID);
        added.setQuestion_id(StoredTask.PRICE_QUESTION);
        // A row marked new and not yet stored, as added from the goods list.
        added.setIs_new(true);
        PriceCheckActivity screen = Robolectric.buildActivity(PriceCheckActivity.class, priceCheck(task, added)).setup().get();
        input(screen, 0).setText("1L");
        input(screen, 1).setText("4");
        ListView cells = (ListView) screen.findViewById(R.id.lvCells);
        // Cell 2 is a choice cell: its tap opens a popup whose branch list is picked from, and
        // then confirmed.
        cells.getChildAt(2).findViewById(R.id.tvChoice).performClick();
        ListView branches = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.lvBranch);
        branches.performItemClick(branches.getChildAt(0), 0, 0);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tvConfirm).performClick();
        // Runs the popup's posted work before Save is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.tvSave).performClick();
        // Three rows: the two stored goods plus the added one.
        assertEquals(3, DataSupport.where("activity_id = ? and question_id = ?", StoredTask.ID, StoredTask.PRICE_QUESTION).count(PriceRow.class));
        // The row just saved is the last one, and its id is used to open it again.
        long id = DataSupport.findLast(PriceRow.class).getId();

        // Opened again, the added good can be deleted.
        PriceCheckActivity again = Robolectric.buildActivity(PriceCheckActivity.class,
                priceCheck(task, PriceRowDao.getInstance().findPriceRow(id))).setup().get();
        assertEquals("4", input(again, 1).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.tvDelete).getVisibility());
        again.findViewById(R.id.tvDelete).performClick();
        // tvRight on the confirmation dialog confirms the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRight).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("rowDelete", shadowOf(again).getResultIntent().getStringExtra("checkType"));
        // The result names the deleted row by its id under PRICE_ROW_ID.
        assertEquals(id, shadowOf(again).getResultIntent().getLongExtra(PriceRow.PRICE_ROW_ID, -1));
        // Back to the two stored goods.
        assertEquals(2, DataSupport.where("activity_id = ? and question_id = ?", StoredTask.ID, StoredTask.PRICE_QUESTION).count(PriceRow.class));
    }

    @Test
    public void theSkuPopupHandsBackTheChosenRow() {
        signIn("price-device");
        StoredTask.fetchAndStore();
        // A bare Activity is enough to host the popup window.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<Message> chosen = new ArrayList<>();
        SkuPopup popup = new SkuPopup(host, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A copy is kept because the looper recycles the dispatched Message after
                // handleMessage returns.
                chosen.add(Message.obtain(msg));
            }
        });
        // The DAO's lookup for the partial code returns rows that include one whose full code
        // begins with it.
        popup.setPriceRows(PriceRowDao.getInstance().findPriceRowsBySku(StoredTask.ID, StoredTask.PRICE_QUESTION, "6901234567"));
        popup.showAtLocation(host.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        ListView skus = (ListView) popup.getContentView().findViewById(R.id.lvSKU);
        shadowOf(skus).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The chosen row arrives as msg.obj, with what set to 1.
        assertEquals(1, chosen.get(0).what);
        assertEquals("6901234567042", ((PriceRow) chosen.get(0).obj).getSku_code());
    }
}
