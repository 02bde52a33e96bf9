/*
 * Signs Alice in as the current user, stores a point shop URL and opens the personal center. It
 * checks the points, the bonus and a grid of four achievements, and that tapping one not yet
 * earned gives a toast. The rank and point shop buttons start activities. Each one is built from
 * the intent the center started and checked: the ranking shows Alice's own rank and the other
 * users, and the shop's WebView loads the stored URL with the points appended.
 */
package com.galdelio.sszq.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.entities.Achievement;
import com.galdelio.sszq.common.entities.Ranking;
import com.galdelio.sszq.common.preferences.SpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PersonalCenterActivityTest extends ServerTestBase {

    /**
     * Reads a TextView's text as a plain String for comparisons.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsRewardsAndAchievementsAndOpensTheRankingAndThePointShop() {
        SSZQBaseApplication.setCurrentUser(signIn("alice-phone"));
        SpUtils.putString2("point_shop_page_url", "http://127.0.0.1/shop"); // stored by the home map from the app info
        PersonalCenterActivity center = Robolectric.buildActivity(PersonalCenterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PersonalCenterActivity.class)).setup().get();
        // Points arrive from the server asynchronously; the bonus is filled by the same load.
        await(() -> text(center, R.id.tvPoints).equals("120"));
        assertEquals("12", text(center, R.id.tvBonus));
        GridView achievements = (GridView) center.findViewById(R.id.gvAch);
        await(() -> achievements.getAdapter().getCount() == 4);
        assertTrue(((Achievement) achievements.getAdapter().getItem(0)).isGet());
        assertFalse(((Achievement) achievements.getAdapter().getItem(1)).isGet());
        // Position 1 is the achievement asserted above as not earned, so the tap only shows a
        // toast.
        achievements.performItemClick(null, 1, 1);
        assertEquals(center.getString(R.string.not_have_achievement), ShadowToast.getTextOfLatestToast());

        center.findViewById(R.id.tvRank).performClick();
        // The ranking is built from the intent the center started, so its extras come from the
        // center.
        RankingActivity ranking = Robolectric.buildActivity(RankingActivity.class, shadowOf(center).getNextStartedActivity()).setup().get();
        ListView ranks = (ListView) ranking.findViewById(R.id.lvRanks);
        await(() -> text(ranking, R.id.tvMyRankNumber1).equals("2"));
        assertEquals("Alice", text(ranking, R.id.tvMyNickname1));
        // Item 1 of the ranking adapter is Bob, while Alice's own row is shown apart in the
        // tvMyRank views.
        assertEquals("Bob", ((Ranking) ranks.getAdapter().getItem(1)).getUser_info().getNickname());

        center.findViewById(R.id.tvPointShop).performClick();
        PointShopActivity shop = Robolectric.buildActivity(PointShopActivity.class, shadowOf(center).getNextStartedActivity()).setup().get();
        // The shop page is the stored URL with "?points=" and the 120 points shown in the center.
        assertEquals("http://127.0.0.1/shop?points=120", shadowOf((WebView) shop.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
