/*
 * Checks ScannerActivity's three scan modes by handing it decoded codes directly. With no extras
 * one scan finishes at once with the code. With scanType 1 it gathers distinct codes until Back.
 * With scanType 2 it looks the bar code up among the stored task's price goods and relays the
 * price screen's result. The shadow must replace ZBarScannerView's static initializer and scanner
 * setup before any activity is built, which the class-level Config does for every test here.
 */
package com.galdelio.sszq.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.entities.PriceRow;
import com.galdelio.sszq.common.entities.UserActivity;

import java.util.ArrayList;
import java.util.Arrays;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * ZBar's decoder is a native library built for devices only: the scanner view here skips loading
 * it, and the test hands decoded codes to the activity as ZBar would.
 */
@Config(shadows = ScannerActivityTest.ShadowZBarScannerView.class, instrumentedPackages = "me.dm7.barcodescanner.zbar")
public class ScannerActivityTest extends ServerTestBase {

    /**
     * Shadows ZBarScannerView while keeping the ViewGroup behaviour Robolectric's own shadow
     * gives. The instrumentedPackages entry in Config is what lets Robolectric apply it to a
     * library class.
     */
    @Implements(ZBarScannerView.class)
    public static class ShadowZBarScannerView extends org.robolectric.shadows.ShadowViewGroup {
        /**
         * An empty body, so the view class loads without running its real static initializer.
         */
        @Implementation
        protected static void __staticInitializer__() {
        }

        /**
         * An empty body, so building the view does not set up the real scanner.
         */
        @Implementation
        protected void setupScanner() {
        }
    }

    /**
     * Builds a ZBar Result with only its contents set, which is all these tests pass to
     * handleResult.
     */
    private static me.dm7.barcodescanner.zbar.Result decoded(String code) {
        me.dm7.barcodescanner.zbar.Result result = new me.dm7.barcodescanner.zbar.Result();
        result.setContents(code);
        return result;
    }

    @Test
    public void aSingleScanReturnsTheCode() {
        // As SSZQUnGrabUAListActivity starts it (request 10): no extras.
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScannerActivity.class)).setup().get();
        // The decoded text is returned exactly as scanned, so the JSON string must come back
        // unchanged in the "result" extra.
        scanner.handleResult(decoded("{\"_id\": \"x\", \"type\": \"input_answer\"}"));

        // A single scan ends the screen immediately, with no confirmation step.
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("{\"_id\": \"x\", \"type\": \"input_answer\"}", shadowOf(scanner).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void multiScanCollectsDistinctCodesUntilBack() {
        // As ScanCodeFragment starts it: scan type 1 with the codes it already has.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScannerActivity.class);
        // scanType 1 selects multi-scan. The codeList extra seeds the codes that count as already
        // scanned.
        intent.putExtra("scanType", 1);
        intent.putStringArrayListExtra("codeList", new ArrayList<>(Arrays.asList("111")));
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, intent).setup().get();
        scanner.handleResult(decoded("222"));
        // "111" was already in codeList, so it is refused with a toast and not added a second
        // time.
        scanner.handleResult(decoded("111"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.the_code_is_exist), ShadowToast.getTextOfLatestToast());
        // Neither the new code nor the duplicate closes the screen. Only Back ends a multi-scan.
        assertFalse(scanner.isFinishing());

        scanner.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The returned list keeps seed order, then scan order: "111" from the extra, then "222".
        assertEquals(Arrays.asList("111", "222"), shadowOf(scanner).getResultIntent().getStringArrayListExtra("codeList"));
    }

    @Test
    public void priceScanOpensTheStoredGoodsRowAndPassesItsResultBack() {
        // The price lookup needs a signed-in user and the task already saved locally, so both
        // happen before the screen opens.
        signIn("scanner-device");
        UserActivity task = StoredTask.fetchAndStore();
        // As SearchGoodsActivity starts it (request 101).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScannerActivity.class);
        // scanType 2 selects the price scan. The extras that follow name the stored task, its
        // price question and the photo settings the price screen receives.
        intent.putExtra("scanType", 2);
        intent.putExtra("activity_id", StoredTask.ID);
        intent.putExtra("question_id", StoredTask.PRICE_QUESTION);
        intent.putExtra("photo_size", 150);
        // The String cast selects the String overload of putExtra, so the key is present with a
        // null value.
        intent.putExtra("ua_name", (String) null);
        intent.putExtra("question_title", "饮料价格");
        intent.putExtra("isDisableOperation", false);
        intent.putExtra("file_dir", task.getFileDir());
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, intent).setup().get();

        // Input that is not a bar code is refused with the pls_scan_bar_code toast.
        scanner.handleResult(decoded("http://example.invalid/qr"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pls_scan_bar_code), ShadowToast.getTextOfLatestToast());
        scanner.handleResult(decoded("6900000000000"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.un_find_goods), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(scanner).getNextStartedActivity());

        // A matching bar code opens PriceCheckActivity for a result and passes the matched
        // PriceRow.
        scanner.handleResult(decoded("6901234567042"));
        Intent started = shadowOf(scanner).getNextStartedActivityForResult().intent;
        assertEquals(PriceCheckActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("isScan", false));
        PriceRow row = started.getParcelableExtra(PriceRow.PRICE_ROW);
        assertEquals("绿茶", row.getGoods_name());
        // A positive id shows the row passed on is the stored one and not a freshly built copy.
        assertTrue(row.getId() > 0);

        Intent checked = new Intent().putExtra("checkType", "rowChange");
        // Whatever PriceCheckActivity returns is copied into the scanner's own result. The
        // "rowChange" checkType shows this round trip.
        shadowOf(scanner).receiveResult(started, Activity.RESULT_OK, checked);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("rowChange", shadowOf(scanner).getResultIntent().getStringExtra("checkType"));
    }
}
