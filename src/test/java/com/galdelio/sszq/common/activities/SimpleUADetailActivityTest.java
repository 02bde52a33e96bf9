/*
 * Opens SimpleUADetailActivity for the seeded order task and checks what it shows from the server.
 * It shows the description text with its highlighted words sized, and the PDF attachment's name
 * and size. It also checks the video path: tapping play asks for confirmation in a dialog, then
 * starts PlayVideoActivity with the proxied video address.
 */
package com.galdelio.sszq.common.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.TextView;

import com.galdelio.common.util.ScreenUtil;
import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.preferences.ImageUrls;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The read-only description of an order task, as the ordering screens open it. */
public class SimpleUADetailActivityTest extends ServerTestBase {
    /**
     * The order task whose description, PDF and video the server holds.
     */
    private static final String ORDER_TASK = "5b0000000000000000000201";

    @Test
    public void showsTheServersDescriptionAndPlaysItsVideo() {
        // The detail request needs a signed-in user.
        signIn("simple-detail-device");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleUADetailActivity.class);
        intent.putExtra("activity_id", ORDER_TASK);
        SimpleUADetailActivity activity = Robolectric.buildActivity(SimpleUADetailActivity.class, intent).setup().get();

        TextView description = activity.findViewById(R.id.tvStrategyMakeMoney);
        // The description arrives asynchronously, so the test waits until the text view is
        // non-empty.
        await(() -> description.getText().length() > 0);
        assertEquals("向店主介绍春季新品，每店至少订 5 箱。", description.getText().toString());
        // the highlighted words at 18 dp, as on the task detail screen
        AbsoluteSizeSpan size = ((Spanned) description.getText()).getSpans(0, description.length(), AbsoluteSizeSpan.class)[0];
        // AbsoluteSizeSpan holds pixels, and the expected value truncates density to an int before
        // multiplying. At density 2.0 this gives 36.
        assertEquals((int) ScreenUtil.getDensity(activity) * 18, size.getSize());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlPDFDownload).getVisibility());
        assertEquals("order_guide.pdf", ((TextView) activity.findViewById(R.id.tvFileName)).getText().toString());
        // The attachment's size appears in this view as "5.0MB".
        assertEquals("5.0MB", ((TextView) activity.findViewById(R.id.tvDuration)).getText().toString());

        // off Wi-Fi the video plays once the user confirms
        activity.findViewById(R.id.rlPlayVideo).performClick();
        // The dialog's right button is the confirmation that lets the video start.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRight).performClick();
        // Runs what the confirmation posted, so the next activity has been started before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), next.getComponent().getClassName());
        // The player gets the base URL, then "video?url=", then the resolved address of the stored
        // video path.
        assertEquals(NetworkManager.getBaseUrl() + "video?url=" + ImageUrls.getUrl("videos/order_intro.mp4"),
                next.getStringExtra("url"));
    }
}
