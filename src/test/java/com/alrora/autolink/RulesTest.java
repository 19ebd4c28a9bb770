/*
 * Checks rules in ScheduleHelper and AppConfig, mostly without UI: date comparisons and weekday
 * arithmetic, the fourteen-day trial boundary, id generators and typed preferences, and the
 * one-time migration of a schedule file on external storage. A last test covers how two list
 * screens hide and restore their floating buttons on scroll. Each test writes the preferences or
 * files it needs, and the schedule helper builds CALL schedules with a chosen id so ids can
 * collide on purpose.
 */
package com.alrora.autolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.alrora.autolink.activity.LogsListActivity;
import com.alrora.autolink.activity.ScheduleListActivity;
import com.alrora.autolink.bean.RepeatBean;
import com.alrora.autolink.bean.ScheduleBean;
import com.alrora.autolink.helper.FloatingActionMenu;
import com.alrora.autolink.helper.ScheduleHelper;
import com.alrora.autolink.util.AppConfig;
import com.alrora.autolink.util.JsonConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * One minute is 60 × 1000 ms and one day is 24 × 60 × 60 × 1000 ms.
     */
    private static final long MINUTE = 60_000L, DAY = 86_400_000L;
    private final Application app = RuntimeEnvironment.getApplication();

    private ScheduleBean schedule(long id) {
        ScheduleBean bean = new ScheduleBean(app, "Ann", "555-0101", new Date(), new Date(), 0,
                ScheduleBean.ScheduleType.CALL.getCode(), new ArrayList<RepeatBean>());
        bean.setScheduleId(id);
        return bean;
    }

    @Test
    public void timeRules() {
        // The clock is read once, so every comparison uses a single instant; the helper's own
        // clock reading can only be the same or later, which keeps "now" in the past-or-now case.
        long now = System.currentTimeMillis();
        assertTrue(ScheduleHelper.isPastOrNow(new Date(now)));
        assertTrue(ScheduleHelper.isPastOrNow(new Date(now - MINUTE)));
        assertFalse(ScheduleHelper.isPastOrNow(new Date(now + MINUTE)));

        assertTrue(ScheduleHelper.isBeforeToday(new Date(now - DAY)));
        // Today with hour and minute cleared is still today, so it is not before today; only
        // yesterday and earlier count as before today.
        assertFalse(ScheduleHelper.isBeforeToday(ScheduleHelper.clearFields(new Date(now), Calendar.HOUR_OF_DAY, Calendar.MINUTE)));

        Calendar midnight = Calendar.getInstance();
        // Clearing hour, minute, second and millisecond gives local midnight today.
        midnight.setTime(ScheduleHelper.clearFields(new Date(now), Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND));
        int today = midnight.get(Calendar.DAY_OF_WEEK);
        midnight.add(Calendar.DATE, 7);
        // A date that already falls on the requested weekday comes back unchanged: midnight seven
        // days ahead, asked for today's weekday, maps to itself.
        assertEquals(midnight.getTime(), ScheduleHelper.nextWeekdayTime(midnight.getTime(), today));
    }

    @Test
    public void trialExpiresExactlyAfterTrialDaysAndStartNeverMoves() {
        // A start one minute short of 14 days ago is not yet expired and has no expiry reason.
        ScheduleHelper.getPrefs(app).edit().putLong("trialStartDate", System.currentTimeMillis() - 14 * DAY + MINUTE).commit();
        assertFalse(AppConfig.isTrialExpired(app));
        assertNull(AppConfig.getExpiryReason(app));

        // A start exactly 14 days ago counts as expired, so the boundary falls at 14 full days.
        long start = System.currentTimeMillis() - 14 * DAY;
        ScheduleHelper.getPrefs(app).edit().putLong("trialStartDate", start).commit();
        assertTrue(AppConfig.isTrialExpired(app));
        // initialize followed by clearData keeps the stored trial start, so clearing data does not
        // restart the trial.
        AppConfig.initialize(app);
        AppConfig.clearData(app);
        assertEquals(start, AppConfig.getTrialStartDate(app).getTime());
        assertTrue(AppConfig.isTrialExpired(app));
        // daysBetween gives 14 whole days from that start to now.
        assertEquals(14, AppConfig.daysBetween(new Date(start), new Date()));
    }

    @Test
    public void idsNeverRepeatAndSettingsReadBackTyped() {
        // Schedule, repeat and alarm ids are drawn interleaved; all four must differ and each must
        // exceed the one drawn before it, even across the three kinds.
        List<Long> ids = Arrays.asList(AppConfig.nextScheduleId(app), (long) AppConfig.nextRepeatId(app),
                AppConfig.nextAlarmId(app), AppConfig.nextScheduleId(app));
        assertEquals(4, new HashSet<>(ids).size());
        for (int i = 1; i < ids.size(); i++)
            assertTrue(ids.get(i) > ids.get(i - 1));

        // The retry count is saved as the string "3" but read back as Integer 3, so getPreference
        // converts to the requested type.
        AppConfig.savePreference(app, "KEY_PREF_FAILURE_RETRY_ATTEMPTS", "3");
        AppConfig.savePreference(app, "KEY_PREF_NOTIFICATION_ENABLED", false);
        assertEquals(Integer.valueOf(3), AppConfig.getPreference(app, "KEY_PREF_FAILURE_RETRY_ATTEMPTS", Integer.class));
        assertEquals(Boolean.FALSE, AppConfig.getPreference(app, "KEY_PREF_NOTIFICATION_ENABLED", Boolean.class));
        // After null is saved, the typed read returns null.
        AppConfig.savePreference(app, "KEY_PREF_FAILURE_RETRY_ATTEMPTS", null);
        assertNull(AppConfig.getPreference(app, "KEY_PREF_FAILURE_RETRY_ATTEMPTS", Integer.class));
    }

    @Test
    public void legacyScheduleFileIsMigratedOnceSortedArmedWithFreshIdsWhereTakenAndPastItsIds() throws Exception {
        // Drawing this id from the generator means it is already in use when the stored list is
        // saved, so the file's schedule with the same id collides with it.
        long taken = AppConfig.nextScheduleId(app);
        ArrayList<ScheduleBean> saved = new ArrayList<>(Arrays.asList(schedule(taken)));
        AppConfig.saveList(app, "scheduleDtoList", saved);
        ScheduleBean weekly = schedule(500);
        weekly.getRepeats().add(new RepeatBean(Calendar.MONDAY, 600));
        // The file is AutoLink/schedules.json under external storage; hasLegacyData reports
        // whether it exists, and migration deletes it, so the migration runs only once.
        File legacy = new File(Environment.getExternalStorageDirectory(), "AutoLink/schedules.json");
        legacy.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(legacy)) {
            out.write(new JsonConverter().getGson().toJson(Arrays.asList(schedule(taken), weekly)));
        }
        assertTrue(AppConfig.hasLegacyData());
        AppConfig.migrateLegacyData(app);

        assertFalse(legacy.exists());
        assertFalse(AppConfig.hasLegacyData());
        List<Long> ids = new ArrayList<>();
        for (ScheduleBean bean : AppConfig.getSchedules(app))
            ids.add(bean.getScheduleId());
        // The stored schedule keeps its id and the file's weekly schedule keeps 500, while the
        // file's copy of the taken id becomes 601, one past the largest id in the file (the repeat
        // id 600). The next repeat id is then 602.
        assertEquals(Arrays.asList(taken, 500L, 601L), ids);
        assertEquals(602, AppConfig.nextRepeatId(app));
        List<String> armed = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            armed.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        // The weekly repeat is armed with its repeat id, "600", as the intent action.
        assertTrue(armed.contains("600"));
    }

    @Test
    public void fabsHideOnScrollDownAndComeBackOnScrollUp() {
        ScheduleListActivity list = Robolectric.buildActivity(ScheduleListActivity.class).setup().get();
        FloatingActionMenu menu = (FloatingActionMenu) list.findViewById(R.id.fab_menu);
        AbsListView.OnScrollListener scroll = shadowOf((ListView) list.findViewById(R.id.list_schedule)).getOnScrollListener();
        // The listener is called with a null view and only the first visible index changes: moving
        // from item 2 back to item 0 counts as scrolling up, which shows the menu again.
        scroll.onScroll(null, 2, 3, 10);
        assertTrue(menu.isMenuHidden());
        scroll.onScroll(null, 0, 3, 10);
        assertFalse(menu.isMenuHidden());

        LogsListActivity logs = Robolectric.buildActivity(LogsListActivity.class).setup().get();
        View fab = logs.findViewById(R.id.fab);
        AbsListView.OnScrollListener logScroll = shadowOf((ListView) logs.findViewById(R.id.list_log)).getOnScrollListener();
        logScroll.onScroll(null, 2, 3, 10);
        // The log screen's FAB reaches its new visibility only after a second of looper time has
        // passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, fab.getVisibility());
        logScroll.onScroll(null, 0, 3, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, fab.getVisibility());
    }
}
