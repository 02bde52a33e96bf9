/*
 * Drives the settings screen end to end against the test server. Each test signs in a fresh
 * device, saves that user locally and makes it current, then reaches SettingActivity through the
 * personal center's header button, so the launch intent is the one the app itself builds. From
 * there the tests log out, play the help video, bind a phone through VerifyPhoneActivity, and edit
 * sex, jobs and age through UserInfoActivity's result screens before opening the area page. Each
 * outcome is checked in three places: the started intents and visible texts, the local LitePal
 * tables and preferences, and the user record fetched back from the server with authenticate.
 */
package com.galdelio.shunshouzhuanqian.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdelio.common.util.CaptchaGenerator;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.util.CoordinateConverter;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.activities.InputUserAgeActivity;
import com.galdelio.sszq.common.activities.NormalWebViewActivity;
import com.galdelio.sszq.common.activities.PersonalCenterActivity;
import com.galdelio.sszq.common.activities.PlayVideoActivity;
import com.galdelio.sszq.common.activities.SelectAreaActivity;
import com.galdelio.sszq.common.activities.SelectJobsActivity;
import com.galdelio.sszq.common.activities.SelectSexActivity;
import com.galdelio.sszq.common.activities.UserInfoActivity;
import com.galdelio.sszq.common.entities.UploadFile;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.ServerApi;
import com.galdelio.sszq.common.preferences.ImageUrls;
import com.galdelio.sszq.common.preferences.SpUtils;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingActivityTest extends ServerTestBase {

    /** The app's settings as on a new install (the preferences outlive one test). */
    @Before
    public void clearSettings() {
        // Runs before every test so that values written by one test, such as current_city or the
        // freshman flag, cannot leak into the next. The log-out test relies on this to show which
        // keys its own flow removes.
        SpUtils.clear2();
    }

    /** Signed in and kept as the sign-in screens keep the user; the personal center's button opens Settings. */
    private static ActivityController<SettingActivity> openSettings(String deviceId) {
        // The returned user is saved to the database and set as current because the personal
        // center and settings screens are opened straight away with that user in place.
        User user = signIn(deviceId);
        user.save();
        SSZQBaseApplication.setCurrentUser(user);
        PersonalCenterActivity center = Robolectric.buildActivity(PersonalCenterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PersonalCenterActivity.class)).setup().get();
        // The click only records the intent in Robolectric. Resolving it through the package
        // manager checks that the personal center really targets SettingActivity before the test
        // launches it with that same intent.
        center.findViewById(R.id.tvDefaultHeaderRight).performClick();
        Intent intent = shadowOf(center).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // Returns the controller rather than the activity so a test can drive lifecycle steps
        // later, as the phone test does with pause and resume.
        return Robolectric.buildActivity(SettingActivity.class, intent).setup();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Past the single-click guard of a button tapped before. */
    private static void later() {
        // Advancing the main looper by 600 ms lets a second tap on the same button be accepted.
        // Without this, a retry inside the guard window would do nothing and the following waits
        // would never be satisfied.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static JsonObject serverUser() {
        // Asks the server for the signed-in user. The reply object is a JsonObject of stored
        // fields, which lets tests check mobile_phone, sex, job and age as saved remotely rather
        // than as shown on screen.
        Result result = new Result();
        ServerApi.getInstance().authenticate(result);
        return (JsonObject) result.get().object;
    }

    @Test
    public void logOutClearsTheAccountAndOpensTheLauncher() {
        // Seeds the state the log-out must handle differently: a cached city and two upload
        // records, one in the unFind state and one waiting.
        SpUtils.putString2("current_city", "上海市");
        for (String status : new String[] {"unFind", "waiting"}) {
            UploadFile file = new UploadFile();
            file.setStatus(status);
            file.save();
        }
        SettingActivity settings = openSettings("settings-logout").get();
        // clearSettings left no app_video_key here, and in this state the help-center row is
        // expected to be hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.rlHelpCenter).getVisibility());

        settings.findViewById(R.id.tvLogout).performClick();
        // The log-out tap opens a confirmation dialog whose tvRight button confirms. Idling the
        // looper then lets the posted log-out work finish before the checks run.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRight).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Log-out removes the saved user, the current user and the access token. It deletes only
        // the unFind uploads and keeps the waiting one, and it erases current_city, yet
        // isInstalled still reads true afterwards.
        assertNull(DataSupport.findLast(User.class));
        assertNull(SSZQBaseApplication.getCurrentUser());
        assertEquals("waiting", DataSupport.findLast(UploadFile.class).getStatus());
        assertTrue(DataSupport.where("status = ?", "unFind").find(UploadFile.class).isEmpty());
        assertNull(NetworkManager.getAccessToken());
        assertNull(SpUtils.getString2("current_city", null));
        assertTrue(SpUtils.getBoolean2("isInstalled", false));
    }

    @Test
    public void helpVideoPlaysAndEndsTheFreshmanState() {
        SpUtils.putString2("app_video_key", "help.mp4"); // as the home map keeps it from the app info
        SettingActivity settings = openSettings("settings-video").get();

        settings.findViewById(R.id.rlHelpCenter).performClick();

        Intent video = shadowOf(settings).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), video.getComponent().getClassName());
        // The video URL is built from the stored key through ImageUrls. Starting the video also
        // sets watchFreshmanVideo in the preferences and not_freshman on the saved user.
        assertEquals(ImageUrls.getUrl("help.mp4"), video.getStringExtra("url"));
        assertTrue(SpUtils.getBoolean2("watchFreshmanVideo", false));
        assertTrue(DataSupport.findLast(User.class).isNot_freshman());
    }

    @Test
    public void bindsAPhoneAfterThePictureCodeAndTheSmsCode() throws Exception {
        ActivityController<SettingActivity> controller = openSettings("settings-phone");
        SettingActivity settings = controller.get();
        settings.findViewById(R.id.rlBindingPhone).performClick();
        VerifyPhoneActivity verify = Robolectric.buildActivity(VerifyPhoneActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        CoordinateConverter.setCurrentLocation(ClaimShopActivityTest.fix()); // the home map's last fix
        String phone = "13911112222";
        ((EditText) verify.findViewById(R.id.etPhoneNumber)).setText(phone);

        ((EditText) verify.findViewById(R.id.etImageCode)).setText("wrong");
        // A wrong picture code is refused before any SMS request is made, with the must_image_code
        // toast.
        verify.findViewById(R.id.tvGetCode).performClick();
        assertEquals(verify.getString(R.string.must_image_code), ShadowToast.getTextOfLatestToast());
        ((EditText) verify.findViewById(R.id.etImageCode)).setText(CaptchaGenerator.getInstance().getCode().toUpperCase());
        // Needed because tvGetCode was already tapped once; without the wait the second tap would
        // fall inside the click guard.
        later();
        verify.findViewById(R.id.tvGetCode).performClick();
        // The only visible sign that the SMS request succeeded is the private verifyToken field.
        // The test therefore reads it by reflection and waits until it is set, so renaming that
        // field breaks this test.
        Field token = VerifyPhoneActivity.class.getDeclaredField("verifyToken");
        token.setAccessible(true);
        await(() -> fieldOf(token, verify) != null);
        // Reads the code the test server recorded for this number.
        String code = server.lastSmsCode(phone);

        ((EditText) verify.findViewById(R.id.etSMSCode)).setText(code.equals("000000") ? "111111" : "000000");
        verify.findViewById(R.id.tvConfirm).performClick();
        // A wrong SMS code is reported in tvReviewDescription rather than in a toast, so the test
        // waits for that view to become visible.
        await(() -> verify.findViewById(R.id.tvReviewDescription).getVisibility() == View.VISIBLE);
        assertEquals(verify.getString(R.string.sms_verify_code_wrong), text(verify, R.id.tvReviewDescription));
        ((EditText) verify.findViewById(R.id.etSMSCode)).setText(code);
        later();
        verify.findViewById(R.id.tvConfirm).performClick();
        // The verify screen finishes on success; the toast and the server's mobile_phone field
        // then confirm that the binding was stored.
        await(verify::isFinishing);

        assertEquals(verify.getString(R.string.bind_phone_success), ShadowToast.getTextOfLatestToast());
        assertEquals(phone, serverUser().get("mobile_phone").getAsString());
        // Pausing and resuming the settings screen makes it show the new state. Afterwards the
        // bound number appears in tvPhone and the row's arrow is hidden.
        controller.pause().resume();
        assertEquals(phone, text(settings, R.id.tvPhone));
        assertEquals(View.GONE, settings.findViewById(R.id.ivPhoneArrow).getVisibility());
    }

    /**
     * Turns the checked IllegalAccessException into an AssertionError so that the read can be used
     * inside an await lambda.
     */
    private static Object fieldOf(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the row, opens the screen it asks a result of, runs the step, and hands the result back. */
    private static <T extends Activity> T edit(UserInfoActivity info, int row, Class<T> screen) {
        info.findViewById(row).performClick();
        // peek leaves the request in the queue, so returnTo can later take the same request with
        // getNextStartedActivityForResult and answer it.
        return Robolectric.buildActivity(screen, shadowOf(info).peekNextStartedActivityForResult().intent).setup().get();
    }

    private static void returnTo(UserInfoActivity info, Activity screen) {
        // Waits for the edit screen to finish and checks that it ended with RESULT_OK. It then
        // delivers RESULT_OK to UserInfoActivity with null data, so the updated texts the tests
        // check cannot come from the result intent.
        await(screen::isFinishing);
        ShadowActivity.IntentForResult request = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(info).receiveResult(request.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void userInfoSavesSexJobsAndAgeOnTheServerAndOpensTheAreaPage() throws Exception {
        SettingActivity settings = openSettings("alice-phone").get();
        settings.findViewById(R.id.rlUserInfo).performClick();
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // The signed-in user's stored sex shows as Female before any edit.
        assertEquals("Female", text(info, R.id.tvSex));

        SelectSexActivity sex = edit(info, R.id.rlSex, SelectSexActivity.class);
        sex.findViewById(R.id.rlMale).performClick();
        sex.findViewById(R.id.tvDefaultHeaderRight).performClick();
        returnTo(info, sex);
        assertEquals("Male", text(info, R.id.tvSex));

        SelectJobsActivity jobs = edit(info, R.id.rlJobs, SelectJobsActivity.class);
        ListView jobList = (ListView) jobs.findViewById(R.id.lvJobs);
        // The job list loads asynchronously, and the server offers three jobs.
        await(() -> jobList.getAdapter().getCount() == 3);
        jobs.findViewById(R.id.tvDefaultHeaderRight).performClick();
        // Confirming with nothing selected is refused with the un_select_any_job toast.
        assertEquals(jobs.getString(R.string.un_select_any_job), ShadowToast.getTextOfLatestToast());
        // Selects rows 0 and 2. The label joins them as Student,Freelancer, while the server
        // stores the matching Chinese job names in the same order.
        jobList.performItemClick(null, 0, 0);
        jobList.performItemClick(null, 2, 2);
        later();
        jobs.findViewById(R.id.tvDefaultHeaderRight).performClick();
        returnTo(info, jobs);
        assertEquals("Student,Freelancer", text(info, R.id.tvJobs));

        InputUserAgeActivity age = edit(info, R.id.rlAge, InputUserAgeActivity.class);
        EditText ageEdit = (EditText) age.findViewById(R.id.etInputAge);
        // Appends one digit at a time: 1 and then 12 lie within 0 to 100, but 125 does not, so the
        // last digit is dropped and the must_0_to_100 toast shows.
        for (String digit : new String[] {"1", "2", "5"}) {
            ageEdit.append(digit);
        }
        assertEquals("12", ageEdit.getText().toString()); // 125 is refused
        assertEquals(age.getString(R.string.must_0_to_100), ShadowToast.getTextOfLatestToast());
        age.findViewById(R.id.tvDefaultHeaderRight).performClick();
        returnTo(info, age);
        assertEquals("12", text(info, R.id.tvAge));

        // Fetched once after all three edits to prove that each screen saved its value on the
        // server: sex in lower case, job as the comma-joined Chinese names, and age as a number.
        JsonObject saved = serverUser();
        assertEquals("male", saved.get("sex").getAsString());
        assertEquals("学生,自由职业", saved.get("job").getAsString());
        assertEquals(12, saved.get("age").getAsInt());

        info.findViewById(R.id.rlArea).performClick();
        SelectAreaActivity area = Robolectric.buildActivity(SelectAreaActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
        area.findViewById(R.id.rlCurrentCityArea).performClick();
        // With no current_city stored, tapping the current-city row only shows the
        // invalid_location toast.
        assertEquals(area.getString(R.string.invalid_location), ShadowToast.getTextOfLatestToast());
        SpUtils.putString2("current_city", "上海市"); // as the home map keeps it from its first fix
        later();
        area.findViewById(R.id.rlCurrentCityArea).performClick();
        NormalWebViewActivity page = Robolectric.buildActivity(NormalWebViewActivity.class,
                shadowOf(area).getNextStartedActivity()).setup().get();
        // The web view is expected to load the city as raw text in the URL. The final check sends
        // the same path with the city URL-encoded in UTF-8 and confirms the server answers it.
        String path = "home/user_select_cover_areas?access_token=" + NetworkManager.getAccessToken() + "&current_city=上海市";
        assertEquals(server.baseUrl() + path, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(page.getString(R.string.current_city_area), text(page, R.id.tvDefaultHeaderTitle));
        assertNotNull(serverGet(path.replace("上海市", URLEncoder.encode("上海市", "UTF-8")))); // as the web view sends it
    }
}
