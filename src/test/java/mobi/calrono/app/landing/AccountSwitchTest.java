/*
 * Drives a full two-account sign-in against the stub backend. The same mobile is stored under two
 * accounts, so after the SMS code the login screen lists both. Tapping one writes its id to
 * CacheStore under currentAccountId and starts the landing page for it. The landing page's profile
 * section then opens an account dialog tagged accounts, and tapping the other organisation there
 * rewrites the cached id and starts a fresh landing page for that account.
 */
package mobi.calrono.app.landing;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.find;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.tap;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;

import backend.Store;
import backend.StubServer;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CacheStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A member of two organisations picks one after sign-in and lands in it; the profile's account
 * switcher then moves the landing page to the other.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSwitchTest {

    @Test
    public void theChosenAccountIsSetUpAndTheSwitcherMovesToTheOther() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        Store store = StubServer.store();
        String acme = store.insert("accounts", StubServer.json("org_name", "Acme")).getString("_id");
        String globex = store.insert("accounts", StubServer.json("org_name", "Globex")).getString("_id");
        // One user row per account with the same mobile is what makes sign-in offer a choice of
        // account instead of landing straight away.
        for (String account : new String[] {acme, globex}) {
            store.insert("users", StubServer.json("firstname", "Asha", "mobile", "9876500008", "country_code", "IN", "account", account));
        }

        CalronoLoginActivity signIn = SignInTest.verify("9876500008");
        // The account list fills only after the backend answers, so wait until the second
        // organisation is drawn before looking up its row.
        await(() -> shows(signIn.getWindow().getDecorView(), "Globex"));
        ListView list = signIn.findViewById(R.id.accountList);
        // The match from find may sit inside the row, so the loop below climbs to the list's
        // direct child; performItemClick needs that row and its position.
        View row = find(list, "Globex");
        while (row.getParent() != list) row = (View) row.getParent();
        // The row has no empty line above the organisation.
        assertEquals(View.GONE, row.findViewById(R.id.userName).getVisibility());
        list.performItemClick(row, list.getPositionForView(row), 0);

        Intent toLanding = next(signIn);
        assertEquals(CalronoLandingFragmentActivity.class.getName(), toLanding.getComponent().getClassName());
        assertEquals(globex, CacheStore.getString(app, "currentAccountId"));

        CalronoLandingFragmentActivity landing = Robolectric.buildActivity(CalronoLandingFragmentActivity.class, toLanding).setup().get();
        assertEquals(globex, landing.getAccountId());
        landing.findViewById(R.id.profileSection).performClick();
        // A one-element array lets the lambda passed to await keep the dialog it finds, since a
        // lambda cannot assign a local variable.
        DialogFragment[] switcher = {null};
        await(() -> (switcher[0] = (DialogFragment) landing.getSupportFragmentManager().findFragmentByTag("accounts")) != null
                && shows(switcher[0].getDialog().getWindow().getDecorView(), "Acme"));
        tap(switcher[0].getDialog().getWindow().getDecorView(), "Acme");

        Intent toAcme = next(landing);
        assertEquals(acme, CacheStore.getString(app, "currentAccountId"));
        CalronoLandingFragmentActivity acmeLanding = Robolectric.buildActivity(CalronoLandingFragmentActivity.class, toAcme).setup().get();
        assertEquals(acme, acmeLanding.getAccountId());
    }
}
