/*
 * Checks AppHelper's static rules under Robolectric, so the methods that take a Context get the
 * application's default preferences and packaged assets. Each test feeds edge inputs and compares
 * against exact values; the reminder test reuses one preferences store across its steps, so their
 * order matters.
 */
package com.elneria.selfesteem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import app.util.AppHelper;

/** The rules under the screens: app lists, reminder dates and the prompt, hour labels, sound files. */
@RunWith(RobolectricTestRunner.class)
public class AppHelperRulesTest {

    /**
     * The expected results require an exact comma-separated token: a space before the name, a
     * package-qualified name, a longer name with the same prefix, empty and null all count as not
     * listed.
     */
    @Test
    public void appIsListedOnlyByItsShortNameAsAnExactToken() {
        assertTrue(AppHelper.isAppListed("otherapp,selfesteem"));
        assertFalse(AppHelper.isAppListed("otherapp, selfesteem"));
        assertFalse(AppHelper.isAppListed("com.elneria.selfesteem"));
        assertFalse(AppHelper.isAppListed("selfesteem2"));
        assertFalse(AppHelper.isAppListed(""));
        assertFalse(AppHelper.isAppListed(null));
    }

    /**
     * Builds today plus the given days in the dd-MM-yyyy form the stored reminder dates use; -1
     * gives yesterday, a date already past.
     */
    private static String daysAhead(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);
        return new SimpleDateFormat("dd-MM-yyyy").format(calendar.getTime());
    }

    /**
     * A key other than the two reminder keys stores nothing. No thanks sets a date 2 days ahead
     * and opt-in one 730 days ahead. The prompt stays hidden while either date is in the future,
     * shows once both are past, and an unparseable date does not block it.
     */
    @Test
    public void reminderDatesHoldThePromptBackUntilEveryStoredDateHasPassed() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertTrue(AppHelper.shouldShowPrompt(context));
        AppHelper.storeReminderDate(context, "other");
        assertTrue(prefs.getAll().isEmpty());

        AppHelper.storeReminderDate(context, PrefKeys.NoThanksKey);
        assertEquals(daysAhead(2), prefs.getString(PrefKeys.NoThanksKey, null));
        assertFalse(AppHelper.shouldShowPrompt(context));
        AppHelper.storeReminderDate(context, PrefKeys.optInKey);
        assertEquals(daysAhead(730), prefs.getString(PrefKeys.optInKey, null));
        assertFalse(AppHelper.shouldShowPrompt(context));

        // No thanks is now yesterday, but opt-in is still two years ahead, so the prompt stays
        // hidden.
        prefs.edit().putString(PrefKeys.NoThanksKey, daysAhead(-1)).commit();
        assertFalse(AppHelper.shouldShowPrompt(context));
        prefs.edit().putString(PrefKeys.optInKey, daysAhead(-1)).putString(PrefKeys.NoThanksKey, daysAhead(1)).commit();
        assertFalse(AppHelper.shouldShowPrompt(context));
        prefs.edit().putString(PrefKeys.NoThanksKey, daysAhead(-1)).commit();
        assertTrue(AppHelper.shouldShowPrompt(context));
        prefs.edit().putString(PrefKeys.optInKey, "not a date").commit();
        assertTrue(AppHelper.shouldShowPrompt(context));
    }

    /**
     * 0 and 9, the values just outside the range, give an empty label.
     */
    @Test
    public void hourLabelsCoverOneToEightHours() {
        for (int hours = 1; hours <= 8; hours++) {
            assertTrue(AppHelper.getLabelForIndex(hours).startsWith(hours + " hour"));
        }
        assertEquals("", AppHelper.getLabelForIndex(0));
        assertEquals("", AppHelper.getLabelForIndex(9));
    }

    /**
     * Upper-casing shows the lookup ignores case. The file is the lower-cased title with spaces as
     * underscores plus .m4a, so "Letting Go" gives letting_go.m4a, and opening it proves it is
     * packaged.
     */
    @Test
    public void soundTitlesResolveToTheirPackagedFilesIgnoringCase() throws IOException {
        for (String title : new String[]{"Floating", "Adrift", "Letting Go", "Brook", "Beach", "Rain", "Pure Embrace"}) {
            String file = AppHelper.resolveProductId(title.toUpperCase());
            assertEquals(title.toLowerCase().replace(' ', '_') + ".m4a", file);
            RuntimeEnvironment.getApplication().getAssets().open(file).close();
        }
        assertEquals("pure_embrace.m4a", AppHelper.resolveProductId("Unknown"));
    }
}
