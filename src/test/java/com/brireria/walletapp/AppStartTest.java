/*
 * Boots the app in Robolectric the way a home screen would. It asks the package manager for the
 * launcher activity, starts it and prints every visible text view. It then presses the login
 * button and checks that LoginActivity is the next activity started.
 */
package com.brireria.walletapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brireria.walletapp.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a launcher would: the manifest's MAIN/LAUNCHER activity, against the wallet
 * service named by -Dwallet.server (or an in-process stand-in), and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsWelcomeAndLoginOpensLoginScreen() throws Exception {
        // With no wallet.server property set, TestSupport.service() is called first; when the
        // property is set, that call is skipped.
        if (System.getProperty("wallet.server") == null) {
            TestSupport.service();
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first match of the MAIN/LAUNCHER query is used; the test fails with an index error
        // if the manifest declares none.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        // Loading the class by the name the manifest gives keeps the test independent of which
        // activity is declared as launcher.
        Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity welcome = Robolectric.buildActivity(cls, main).setup().get();
        System.out.println("Wallet service: " + System.getProperty("wallet.server"));
        System.out.println("Screen " + cls.getSimpleName() + " shows:");
        print(welcome.getWindow().getDecorView());

        View login = welcome.findViewById(R.id.btn_login);
        assertNotNull(login);
        login.performClick();
        // getNextStartedActivity takes the queued intent off the queue; if nothing was started,
        // the next line fails on getComponent before the assertion runs.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Walks the tree depth first and prints visible text views, which also covers buttons and edit
     * fields. Only the view's own visibility is checked, so a visible child of a hidden group is
     * still printed.
     */
    private static void print(View v) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            System.out.println("  [" + ((TextView) v).getText() + "]");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
