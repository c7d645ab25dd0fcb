/*
 * Opens the two screens that only host a page and checks how each is left. The forgot-password
 * screen, reached from the login screen's link, loads its page in a WebView and closes on back.
 * The type-choice screen closes from the first clickable view in its content.
 */
package com.brireria.walletapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.brireria.walletapp.activity.LoginActivity;
import com.brireria.walletapp.activity.PswFindActivity;
import com.brireria.walletapp.activity.TypeChooseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The screens that only show a page: forgot password and type choice. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    @Test
    public void forgotPasswordPageOpensFromLoginWithoutTheLockScreen() {
        // The login screen is built without signing in, so the page below is reached as a
        // logged-out user.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_forgetpsw).performClick();
        Intent find = shadowOf(login).getNextStartedActivity();
        assertEquals(PswFindActivity.class.getName(), find.getComponent().getClassName());
        PswFindActivity page = Robolectric.buildActivity(PswFindActivity.class, find).setup().get();
        WebView web = page.findViewById(R.id.webView);
        // Robolectric's WebView records the last URL passed to loadUrl, so this checks the address
        // without any network access.
        assertEquals("https://i.acmeapi.example/Account/ForgotPassword", shadowOf(web).getLastLoadedUrl());
        // not logged in: no gesture lock opens over the page
        assertNull(shadowOf(page).getNextStartedActivity());
        // back on the first page, which has no history, closes the screen
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Both the down and the up half of the back press are sent, so the screen finishes
        // whichever of the two it handles.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
    }

    @Test
    public void typeChoiceScreenClosesFromItsBackControl() {
        TypeChooseActivity type = Robolectric.buildActivity(TypeChooseActivity.class).setup().get();
        // Taking the first clickable view in a depth-first search means the test needs no id for
        // the back control.
        android.view.View back = findClickable(type.findViewById(android.R.id.content));
        assertNotNull(back);
        back.performClick();
        assertTrue(type.isFinishing());
    }

    /**
     * Pre-order depth-first search: the view itself is checked before its children, the first
     * match wins, and null comes back when nothing in the tree is clickable.
     */
    private static android.view.View findClickable(android.view.View v) {
        if (v.isClickable()) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View found = findClickable(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
