/*
 * Checks the app's rules with Robolectric: the texts chosen from a wave value and its trend, the
 * sine waves of both graph views, when the rating prompt appears, the daily reset of the ad touch
 * count, reordering in both person lists, back navigation after the icon picker, and turning
 * photos upright from their EXIF orientation. Each test either calls app code with the application
 * context from RuntimeEnvironment or calls start() from AppTestBase and then works through its
 * activity, prefs and screens.
 */
package jp.gr.java_conf.siranet.biorhythm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The rules that the jobs rest on. */
public class RulesTest extends AppTestBase {

    @Test
    public void aspectTextGivesMarksAndArrows() {
        // getAspectText is called on the AppUtils class, so the application context is enough and
        // no activity has to be started.
        Context context = RuntimeEnvironment.getApplication();
        String good = context.getString(R.string.good);
        String bad = context.getString(R.string.bad);
        // The cases near +1 (0.9, 0.95) and near -1 (-0.9, -0.95) expect no arrow, while each of
        // the three middle cases expects exactly one arrow after its marks.
        assertEquals(bad + context.getString(R.string.downarrow), AppUtils.getAspectText(context, 0.5f, -0.1f));
        assertEquals(good, AppUtils.getAspectText(context, -0.9f, -0.95f));
        assertEquals(good + good + good + good + context.getString(R.string.uparrow), AppUtils.getAspectText(context, 0.5f, 0.2f));
        assertEquals(good + good + good + context.getString(R.string.doublearrow), AppUtils.getAspectText(context, 0f, 0.3f));
        assertEquals(good + good + good + good + good, AppUtils.getAspectText(context, 0.9f, 0.95f));
    }

    @Test
    public void dayTextsNameCriticalDaysAndHighsAndLows() {
        start();
        // In every group the pair that crosses or touches zero (0.1 then -0.05, 0 then 0.3, -0.2
        // then 0.1) must give the critical-day text, and pairs of one sign give the high text when
        // positive and the low text when negative.
        assertEquals(activity.getString(R.string.gc_criticaldays_physical), activity.getPhysicalText(0.1f, -0.05f));
        assertEquals(activity.getString(R.string.gc_vigorous), activity.getPhysicalText(0.5f, 0.6f));
        assertEquals(activity.getString(R.string.gc_exhausted), activity.getPhysicalText(-0.5f, -0.6f));
        assertEquals(activity.getString(R.string.gc_criticaldays_emotional), activity.getEmotionalText(0f, 0.3f));
        assertEquals(activity.getString(R.string.gc_active), activity.getEmotionalText(0.5f, 0.4f));
        assertEquals(activity.getString(R.string.gc_irritable), activity.getEmotionalText(-0.5f, -0.4f));
        assertEquals(activity.getString(R.string.gc_criticaldays_intellectual), activity.getIntellectualText(-0.2f, 0.1f));
        assertEquals(activity.getString(R.string.gc_superior), activity.getIntellectualText(0.2f, 0.3f));
        assertEquals(activity.getString(R.string.gc_isless), activity.getIntellectualText(-0.2f, -0.3f));
    }

    @Test
    public void phaseLabelFollowsPhaseAngleBands() {
        start();
        // Expected labels step down from optimal to worst as the angle falls from 96 to 20, and
        // 150, above every tested band, must also give worst rather than optimal.
        assertEquals(activity.getString(R.string.phase_optimal), activity.getPhaseLabel(96f));
        assertEquals(activity.getString(R.string.phase_good), activity.getPhaseLabel(90f));
        assertEquals(activity.getString(R.string.phase_fair), activity.getPhaseLabel(70f));
        assertEquals(activity.getString(R.string.phase_bad), activity.getPhaseLabel(40f));
        assertEquals(activity.getString(R.string.phase_worst), activity.getPhaseLabel(20f));
        assertEquals(activity.getString(R.string.phase_worst), activity.getPhaseLabel(150f));
    }

    @Test
    public void wavesOfBothGraphViews() {
        Context context = RuntimeEnvironment.getApplication();
        long birthday = day(2000, 0, 1);
        GraphView single = new GraphView(context);
        single.setBirthday(birthday);
        // Zero days after the birthday the phase is 0, so the sine is 0; 7 of 28 days is a quarter
        // cycle (sin π/2 = 1) and three quarters of 33 days gives sin 3π/2 = -1.
        assertEquals(0, single.computeSine(birthday, 23), 1e-6);
        assertEquals(1, single.computeSine(birthday + 7 * DAY, 28), 1e-6);
        assertEquals(-1, single.computeSine(birthday + 33 * DAY * 3 / 4, 33), 1e-5);

        GraphView2 pair = new GraphView2(context);
        pair.setMyBirthday(birthday);
        pair.setYourBirthday(birthday);
        // The test expects 1 for equal birthdays and 0 once the second birthday is half a 23-day
        // cycle later, so this value is not the plain cosine of the phase gap, which would be -1
        // at half a cycle.
        assertEquals(1, pair.phaseCosine(23), 1e-6);
        // With equal birthdays the pair wave is expected to be 0 at an arbitrary date, here a day
        // in 2010.
        assertEquals(0, pair.computeWave(day(2010, 5, 5), 28), 1e-6);
        pair.setYourBirthday(birthday + 23 * DAY / 2);
        assertEquals(0, pair.phaseCosine(23), 1e-6);
        // A quarter of a 23-day cycle after the first birthday the first wave is at its top (sin
        // π/2 = 1) and the second, half a cycle behind, at its bottom; the pair wave is expected
        // to be 1 there.
        assertEquals(1, pair.computeWave(birthday + 23 * DAY / 4, 23), 1e-5);
    }

    @Test
    public void ratingPromptWaits35SecondsThenComesOnFifthTenthAndFifteenthCall() {
        start();
        // 34 seconds is below the 35-second wait, so no prompt comes and the call must not count
        // towards validExecuteTimes either.
        prefs().edit().putLong("StartTime", System.currentTimeMillis() - 34000).commit();
        assertFalse(activity.shouldShowRatingPrompt());
        assertEquals(0, prefs().getInt("validExecuteTimes", 0));

        prefs().edit().putLong("StartTime", System.currentTimeMillis() - 35000).commit();
        List<Integer> prompts = new ArrayList<>();
        // Of 25 counted calls only the 5th, 10th and 15th prompt, so the prompt comes every fifth
        // call and stops after three; calls 20 and 25 stay silent.
        for (int call = 1; call <= 25; call++) {
            if (activity.shouldShowRatingPrompt()) {
                prompts.add(call);
            }
        }
        assertEquals(Arrays.asList(5, 10, 15), prompts);

        // The counter keeps running from call 25, so calls 26 to 30 include a fifth call; ratedUs
        // must suppress it even though openDialogsTimes was reset to 0.
        prefs().edit().putInt("openDialogsTimes", 0).putBoolean("ratedUs", true).commit();
        for (int call = 1; call <= 5; call++) {
            assertFalse(activity.shouldShowRatingPrompt());
        }
    }

    @Test
    public void adTouchCountStartsAgainEachDay() {
        start();
        AdContainerLayout ads = activity.findViewById(R.id.cl_ads_container);
        // A last touch date in the past with 50 touches stands for yesterday's count.
        ads.setAdTouchLastDate("20180101");
        ads.setTouchNum(50);
        // The first touch of a new day resets the count and counts itself, giving 1 and today's
        // date as yyyyMMdd; interception returns false so the touch still reaches the ad.
        assertFalse(ads.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        assertEquals(1, ads.getTouchNum());
        assertEquals(DateFormat.format("yyyyMMdd", new Date()).toString(), ads.getLastDate());
        // Only ACTION_DOWN counts, so a move leaves the count at 1.
        ads.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0));
        assertEquals(1, ads.getTouchNum());
    }

    @Test
    public void movePersonShiftsTheRowsBetweenBothWays() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<PersonData> people = new ArrayList<>();
        for (String name : new String[] {"A", "B", "C", "D"}) {
            people.add(new PersonData(name, new Date(), PersonData.ICON_CATEGORY_DEFAULT, PersonData.ICON_COLOR_BLUE));
        }
        PersonListAdapter persons = new PersonListAdapter(context, people, false) { };
        // The adapter moves rows in the list it was given: taking B from index 1 to 3 shifts C and
        // D up one place, giving A C D B, and moving it back restores the order.
        persons.movePerson(1, 3);
        assertEquals(Arrays.asList("A", "C", "D", "B"), names(people));
        persons.movePerson(3, 1);
        assertEquals(Arrays.asList("A", "B", "C", "D"), names(people));

        // The pair adapter works on the same list; A from 0 to 2 shifts B and C down one place,
        // giving B C A D.
        PairListAdapter pairs = new PairListAdapter(context, people, false) { };
        pairs.movePerson(0, 2);
        assertEquals(Arrays.asList("B", "C", "A", "D"), names(people));
        pairs.movePerson(2, 0);
        assertEquals(Arrays.asList("A", "B", "C", "D"), names(people));
    }

    @Test
    public void iconPickerExitsLeaveTheEditorOnTopOfTheHistory() {
        savePeople(person("Alice", "1985/07/20"));
        start();
        click(R.id.screen_main_menu, R.id.btn_to_person_list);
        row(view(R.id.screen_person_list, R.id.rv_person_list), 0).findViewById(R.id.actionButton).performClick();
        click(R.id.screen_person_edit, R.id.iv_person_edit_image);
        // Leaving the picker by cancelling must not leave an extra history entry, so one back from
        // the editor reaches the list.
        dialog().cancel();
        idle();
        back();
        assertShown(R.id.screen_person_list);

        row(view(R.id.screen_person_list, R.id.rv_person_list), 0).findViewById(R.id.actionButton).performClick();
        click(R.id.screen_person_edit, R.id.iv_person_edit_image);
        // Leaving by picking a colour closes the picker the same way; one back reaches the list
        // and a second the main menu.
        dialog().findViewById(R.id.btn_pick_icon_green).performClick();
        back();
        assertShown(R.id.screen_person_list);
        back();
        assertShown(R.id.screen_main_menu);
    }

    @Test
    public void photosAreTurnedUprightFromTheirExifOrientation() throws Exception {
        savePeople(person("Alice", "1985/07/20"));
        start();
        click(R.id.screen_main_menu, R.id.btn_to_person_list);
        row(view(R.id.screen_person_list, R.id.rv_person_list), 0).findViewById(R.id.actionButton).performClick();
        // orientation, then where the red top-left quarter ends up (column, row), then whether width and height swap
        int[][] cases = {
            {ExifInterface.ORIENTATION_NORMAL, 0, 0, 0},
            {ExifInterface.ORIENTATION_FLIP_HORIZONTAL, 1, 0, 0},
            {ExifInterface.ORIENTATION_ROTATE_180, 1, 1, 0},
            {ExifInterface.ORIENTATION_FLIP_VERTICAL, 0, 1, 0},
            {ExifInterface.ORIENTATION_TRANSPOSE, 0, 0, 1},
            {ExifInterface.ORIENTATION_ROTATE_90, 1, 0, 1},
            {ExifInterface.ORIENTATION_TRANSVERSE, 1, 1, 1},
            {ExifInterface.ORIENTATION_ROTATE_270, 0, 1, 1},
        };
        for (int[] turn : cases) {
            // Each case picks a 40 by 20 photo tagged with that orientation.
            pickPhoto(photo(40, 20, turn[0]));
            ImageButton icon = view(R.id.screen_person_edit, R.id.iv_person_edit_image);
            Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
            // A swapping orientation makes the shown bitmap 20 wide instead of 40.
            assertEquals(turn[3] == 1 ? 20 : 40, shown.getWidth());
            // The sample lands in the middle of the expected quarter: for ROTATE_90 the bitmap is
            // 20 by 40, so x = 20 * 3 / 4 = 15 and y = 40 * 1 / 4 = 10, the top-right quarter.
            int red = shown.getPixel(shown.getWidth() * (1 + 2 * turn[1]) / 4, shown.getHeight() * (1 + 2 * turn[2]) / 4);
            // The red and blue bounds leave room for colour changes from scaling and encoding
            // rather than asking for pure red.
            assertTrue("orientation " + turn[0], Color.red(red) > 200 && Color.blue(red) < 60);
        }
    }

    /**
     * Names come out in list order, so a comparison with an expected list checks the order after
     * each move.
     */
    static List<String> names(List<PersonData> people) {
        List<String> names = new ArrayList<>();
        for (PersonData person : people) {
            names.add(person.mName);
        }
        return names;
    }
}
