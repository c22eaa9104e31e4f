/*
 * Checks the way from launch to the main screen. The launcher sends a signed-out user to login and
 * a signed-in one to MainActivity, finishing itself either way, and start-up also creates the
 * word-of-the-day notification channel and unique work. The login form refuses an empty field, and
 * the main screen shows its tabs. startedClass pops the next started intent, so each check sees
 * the latest navigation.
 */
package com.zalmetec.lumina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.zalmetec.lumina.activities.LoginActivity;
import com.zalmetec.lumina.activities.MainActivity;
import com.zalmetec.lumina.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class AppStartTest extends AppTest {

    @Test
    public void startWithNobodySignedInOpensLoginAndSchedulesWordOfTheDay() throws Exception {
        // setup runs create, start and resume, so onCreate has already picked the next screen and
        // called finish before these assertions.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), startedClass(splash));
        assertTrue(splash.isFinishing());

        Context app = RuntimeEnvironment.getApplication();
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("word_of_the_day_channel"));
        // The unique work only has to exist once and be unfinished, since at this point it may be
        // enqueued, blocked or running.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("WordOfTheDayWork").get();
        assertEquals(1, work.size());
        assertFalse(work.get(0).getState().isFinished());
    }

    @Test
    public void signInOpensMainWithHomeTab() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextEmail)).setText("ana@example.com");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("secret");
        login.findViewById(R.id.buttonLogin).performClick();
        // Idling the main looper runs the sign-in task's success listener, which starts
        // MainActivity. Without it no intent would be recorded yet.
        idle();

        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(MainActivity.class.getName(), startedClass(login));

        // openHome builds a separate MainActivity. The intent above is only inspected, never
        // launched.
        MainActivity activity = HomeTest.openHome();
        BottomNavigationView navView = activity.findViewById(R.id.nav_view);
        assertEquals(3, navView.getMenu().size());
        assertEquals(R.id.navigation_home, navView.getSelectedItemId());
    }

    @Test
    public void emptyEmailOrPasswordIsRefused() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextEmail)).setText("ana@example.com");
        // Only the email was filled in, so the empty password makes loginUser return before
        // Firebase is called: there is a toast, no user and no started screen.
        login.findViewById(R.id.buttonLogin).performClick();
        idle();

        assertEquals("Please enter your email and password.", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(startedClass(login));
    }

    @Test
    public void startWhileSignedInOpensMainAndPracticeTabShowsStartButton() {
        // Sign-in must come first, because SplashActivity reads the current user only once, in
        // onCreate.
        signIn();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), startedClass(splash));

        MainActivity activity = HomeTest.openHome();
        BottomNavigationView navView = activity.findViewById(R.id.nav_view);
        navView.setSelectedItemId(R.id.navigation_practice);
        // Idling lets the tab change run before the start button is looked up and checked for
        // visibility.
        idle();
        View start = activity.findViewById(R.id.buttonStartGame);
        assertNotNull(start);
        assertTrue(start.isShown());
    }
}
