/*
 * Drives single screens of the app under Robolectric, building each activity directly and handing
 * results between screens by hand with receiveResult. The draw helper turns a list of grid points
 * into one touch gesture on the pattern lock view. The gesture test uses it to set a pattern,
 * check it, change it, and reach the sign-out that follows repeated failures. Other tests pick a
 * country during registration, choose a cached contact as payee, list an address book served by a
 * local provider, and bind an email. The shared GEMApplication instance carries the signed-in user
 * from step to step.
 */
package com.brireria.walletapp;

import static com.brireria.walletapp.TestSupport.call;
import static com.brireria.walletapp.TestSupport.newAccount;
import static com.brireria.walletapp.TestSupport.rates;
import static com.brireria.walletapp.TestSupport.signIn;
import static com.brireria.walletapp.TestSupport.text;
import static com.brireria.walletapp.TestSupport.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brireria.walletapp.activity.AddContactAddressActivity;
import com.brireria.walletapp.activity.ContactChooseActivity;
import com.brireria.walletapp.activity.CountryActivity;
import com.brireria.walletapp.activity.EmailSettingActivity;
import com.brireria.walletapp.activity.LocusActivity;
import com.brireria.walletapp.activity.LocusSettingActivity;
import com.brireria.walletapp.activity.LoginActivity;
import com.brireria.walletapp.activity.PayActivity;
import com.brireria.walletapp.activity.RegisterPreActivity;
import com.brireria.walletapp.task.LocalUserInfo;
import com.brireria.walletapp.utils.ACache;
import com.brireria.walletapp.widget.LocusPassWordView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /** Drags a finger through the given points (0–8, row by row) of the 3×3 grid, then lifts it. */
    private static void draw(Activity activity, int... points) {
        // The lock view is looked up by id on whichever screen is passed, so the same helper
        // serves both the setting screen and the unlock screen.
        LocusPassWordView view = activity.findViewById(R.id.mLocusPassWordView);
        // The points are placed in a centered square whose side is the shorter view edge. On a
        // 300×400 view, side is 300, left is 0 and top is 50, so the points stay centered in the
        // taller dimension.
        float side = Math.min(view.getWidth(), view.getHeight());
        float left = (view.getWidth() - side) / 2, top = (view.getHeight() - side) / 2;
        long t = SystemClock.uptimeMillis();
        // The loop runs one step past the last point. Step 0 is DOWN, the middle steps are MOVE,
        // and the extra step repeats the last point as UP. A single point therefore still yields a
        // DOWN and an UP.
        for (int i = 0; i <= points.length; i++) {
            int p = points[Math.min(i, points.length - 1)];
            // The action is chosen by step: only the first step is DOWN and only the step at
            // points.length is UP.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events are spaced 20 ms apart from one start time. Point 5 is in column 5 % 3 = 2
            // and row 5 / 3 = 1, so it lands at left + side/3 × 2.5 and top + side/3 × 1.5, the
            // middle of its cell.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action,
                    left + side / 3 * (p % 3 + 0.5f), top + side / 3 * (p / 3 + 0.5f), 0));
        }
    }

    /**
     * Builds a fresh row view from the adapter rather than reading laid-out children, so any
     * position can be checked whether or not it is on screen.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void gestureIsSetOnSecondMatchUnlocksAndFifthWrongLogsOut() {
        // A user with id "7" is loaded and marked signed in; the saved pattern is read back under
        // that id.
        GEMApplication app = GEMApplication.getInstance();
        app.setMyJSON(JSON.parseObject("{\"id\":\"7\"}"));
        app.setLoginState(true);
        LocusSettingActivity setting = Robolectric.buildActivity(LocusSettingActivity.class).setup().get();
        // A first drawing alone does not save anything; it has to be matched by the next one.
        draw(setting, 0, 1, 2, 4, 6);
        draw(setting, 0, 1, 2, 5, 8);   // not the same: starts over
        draw(setting, 0, 3, 6, 7, 8);
        // After the mismatch, this drawing only begins a new pair, so the screen is still open.
        assertFalse(setting.isFinishing());
        draw(setting, 0, 3, 6, 7, 8);
        assertTrue(setting.isFinishing());
        // The saved value is the drawn points as digits in drawing order: 0, 3, 6, 7, 8 gives
        // "03678".
        assertEquals("03678", LocalUserInfo.getInstance(setting).getUserInfo("7"));

        LocusActivity lock = Robolectric.buildActivity(LocusActivity.class).setup().get();
        // Four of the five saved points, drawn in the same order, do not unlock.
        draw(lock, 0, 3, 6, 7);
        assertFalse(lock.isFinishing());
        draw(lock, 0, 3, 6, 7, 8);
        assertTrue(lock.isFinishing());

        // Changing the gesture: the old one is asked for, and the fifth wrong one logs out.
        LocusSettingActivity change = Robolectric.buildActivity(LocusSettingActivity.class).setup().get();
        // With a pattern already saved, the setting screen first asks for the old one. Drawing
        // 2-4-6 wrongly four times still leaves the user signed in.
        for (int i = 0; i < 4; i++) {
            draw(change, 2, 4, 6);
        }
        assertTrue(app.is_login());
        // The fifth wrong drawing signs out, empties the saved pattern for user "7" and starts
        // LoginActivity.
        draw(change, 2, 4, 6);
        assertFalse(app.is_login());
        assertEquals("", LocalUserInfo.getInstance(change).getUserInfo("7"));
        assertEquals(LoginActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());

        // Set while no user is loaded: the second match still closes the screen.
        app.setMyJSON(null);
        LocusSettingActivity noUser = Robolectric.buildActivity(LocusSettingActivity.class).setup().get();
        draw(noUser, 1, 4, 7, 8);
        draw(noUser, 1, 4, 7, 8);
        assertTrue(noUser.isFinishing());
    }

    @Test
    public void pickedCountryComesBackToRegistration() {
        // Clicking the region starts CountryActivity. The test takes that intent from the shadow
        // and builds the country screen from it, so the result can be matched to the request.
        RegisterPreActivity pre = Robolectric.buildActivity(RegisterPreActivity.class).setup().get();
        pre.findViewById(R.id.tv_region).performClick();
        Intent started = shadowOf(pre).getNextStartedActivity();
        CountryActivity country = Robolectric.buildActivity(CountryActivity.class, started).setup().get();
        ListView list = country.findViewById(R.id.country_lvcountry);
        int position = 0;
        // Rows are built one at a time until the name is "日本". The position is searched for, not
        // fixed, because it depends on the adapter's order.
        while (!text(row(list, position).findViewById(R.id.country_name)).equals("日本")) {
            position++;
        }
        list.performItemClick(null, position, position);
        // Choosing a row sets a result and finishes the country screen.
        assertTrue(country.isFinishing());
        // Separately built activities do not pass results to each other. The country screen's code
        // and intent are delivered to the registration screen with the intent it started.
        shadowOf(pre).receiveResult(started, shadowOf(country).getResultCode(), shadowOf(country).getResultIntent());
        // The chosen name and its dialling code fill two separate views.
        assertEquals("日本", text(pre.findViewById(R.id.tv_region)));
        assertEquals("+81", text(pre.findViewById(R.id.tv_region_code)));
    }

    @Test
    public void chosenContactFillsPayAddress() {
        GEMApplication app = GEMApplication.getInstance();
        app.setFirstInit(false);
        rates();
        // Two contacts are cached. The one whose contactState is "deleted" is left out of the
        // chooser, which therefore shows one row.
        ACache.get(app).put("contact_jArray", JSON.parseArray("[{\"id\":\"1\",\"tag\":\"旧\",\"contactValue\":\"1OldAddr\",\"contactState\":\"deleted\"},"
                + "{\"id\":\"2\",\"tag\":\"小李\",\"contactValue\":\"LfriendAddr\",\"contactState\":\"normal\"}]"));
        PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        // iv_add opens the contact chooser for a result.
        pay.findViewById(R.id.iv_add).performClick();
        Intent started = shadowOf(pay).getNextStartedActivity();
        ContactChooseActivity choose = Robolectric.buildActivity(ContactChooseActivity.class, started).setup().get();
        ListView list = choose.findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("小李", text(row(list, 0).findViewById(R.id.tv_name)));
        list.performItemClick(null, 0, 0);
        shadowOf(pay).receiveResult(started, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        // The chosen contact's contactValue, not its tag, becomes the pay address.
        assertEquals("LfriendAddr", text(pay.findViewById(R.id.et_contact)));
    }

    /** Plays the phone's address book: phone numbers with display names. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns are whatever projection the caller asks for.
            MatrixCursor cursor = new MatrixCursor(projection);
            String[][] people = {{"张三", "138 0013 8000"}, {"Alice", "+1-555-0100"}, {"李四", "13900000002"},
                {"1号", "10086"}, {"2号", "10010"}};
            for (String[] person : people) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // The Phone.NUMBER column gets the number. Every other requested column,
                    // whichever it is, gets the display name.
                    values[i] = projection[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? person[1] : person[0];
                }
                // Rows are added in array order, which the list keeps among entries under the same
                // letter.
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void addressBookIsListedByLetterAndAddSavesContact() throws IOException {
        // A fresh account ensures the contact added below is the only one the service returns.
        String token = signIn(token(newAccount(), "pass1"));
        // Registering the provider under the contacts authority makes the screen's address-book
        // queries read the five rows above.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        // hadFriends names a number already saved as a contact, so its row is shown as "已添加" and
        // its button is disabled.
        ArrayList<String> hadFriends = new ArrayList<String>(List.of("13900000002"));
        Intent intent = new Intent(GEMApplication.getInstance(), AddContactAddressActivity.class).putStringArrayListExtra("hadFriends", hadFriends);
        AddContactAddressActivity screen = Robolectric.buildActivity(AddContactAddressActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.listview);
        // Rows come sorted by header letter: Alice under A, 李四 under L and 张三 under Z. The two
        // entries named with digits follow all the lettered rows.
        String[][] expected = {{"A", "Alice", "添加"}, {"L", "李四", "已添加"}, {"Z", "张三", "添加"}};
        for (int i = 0; i < 3; i++) {
            View row = row(list, i);
            assertEquals(expected[i][0], text(row.findViewById(R.id.tv_header)));
            assertEquals(expected[i][1], text(row.findViewById(R.id.tv_name)));
            assertEquals(expected[i][2], text(row.findViewById(R.id.btn_add)));
        }
        assertFalse(row(list, 1).findViewById(R.id.btn_add).isEnabled());
        // Entries under the same letter keep the address book's order, "#" ones too.
        assertEquals("1号", text(row(list, 3).findViewById(R.id.tv_name)));
        assertEquals("2号", text(row(list, 4).findViewById(R.id.tv_name)));

        // Adding 张三 sends the contact to the service. The wait lets that request finish before the
        // button text is read.
        row(list, 2).findViewById(R.id.btn_add).performClick();
        TestSupport.waitUntil(() -> text(row(list, 2).findViewById(R.id.btn_add)).equals("已添加"));
        JSONArray contacts = (JSONArray) call("GET", "/api/Contacts?timeStamp=0", token, null);
        assertEquals(1, contacts.size());
        assertEquals("张三", contacts.getJSONObject(0).getString("tag"));
        // The saved value is the address book's number with its spaces removed.
        assertEquals("13800138000", contacts.getJSONObject(0).getString("contactValue"));
        // Alice's row still offers "添加": adding one entry leaves the others unchanged.
        assertEquals("添加", text(row(list, 0).findViewById(R.id.btn_add)));
    }

    @Test
    public void emailBindingSetsHasEmailOnlyWhenAccepted() throws IOException {
        String token = signIn(token(newAccount(), "pass1"));
        EmailSettingActivity screen = Robolectric.buildActivity(EmailSettingActivity.class).setup().get();
        EditText et_email = screen.findViewById(R.id.et_email);
        Button btn_submit = screen.findViewById(R.id.btn_submit);
        // Submit starts disabled while the email field is empty.
        assertFalse(btn_submit.isEnabled());
        et_email.setText("not-an-email");
        btn_submit.performClick();
        // A rejected address ends with the latest dialog closed; the wait is for that, after which
        // the screen is still open.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
        assertFalse(GEMApplication.getInstance().getMyJSON().getBooleanValue("hasEmail"));

        et_email.setText("me@example.com");
        btn_submit.performClick();
        TestSupport.waitUntil(screen::isFinishing);
        // Only an accepted address sets hasEmail, both on the app's copy of the user and in the
        // service's user info.
        assertTrue(GEMApplication.getInstance().getMyJSON().getBooleanValue("hasEmail"));
        assertTrue(((JSONObject) call("GET", "/api/Account/UserInfo", token, null)).getBooleanValue("hasEmail"));
    }
}
