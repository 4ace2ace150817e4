/*
 * Drives the whole app through MainActivity, one test per job: the menu and ad banner, single and
 * pair charts, the date dialog, the person and pair lists with editing, dragging, swiping and
 * undo, the icon picker, back-key history with the rating dialog, saving on pause, recreation, ad
 * consent and analytics logging. Each test seeds preferences, calls start(), moves by clicks and
 * back(), and checks shown screens, graph values, WebView HTML, stored preferences or log lines.
 * Drag and swipe call the list's ItemTouchHelper callback directly, reached by reflection, and
 * consent is set by writing an encoded TC string before start().
 */
package jp.gr.java_conf.siranet.biorhythm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.gson.GsonBuilder;
import com.iabtcf.encoder.TCStringEncoder;
import com.unity3d.services.banners.BannerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** One test for each job of the app, driven through MainActivity. */
public class JobsTest extends AppTestBase {

    @Test
    public void startOpensMenuAndPutsBannerInAdContainer() {
        start();
        assertNotNull(Storage.getInstance());
        assertShown(R.id.screen_main_menu);
        for (int button : new int[] {R.id.btn_to_single_chart, R.id.btn_to_pair_chart, R.id.btn_to_person_list, R.id.btn_to_pair_person_list}) {
            assertTrue(view(R.id.screen_main_menu, button).isShown());
        }
        ViewGroup ads = activity.findViewById(R.id.cl_ads_container);
        // The container is expected to hold exactly one child, the banner view.
        assertEquals(1, ads.getChildCount());
    }

    @Test
    public void singleChartShowsCurvesAndValuesForBirthday() {
        start();
        click(R.id.screen_main_menu, R.id.btn_to_single_chart);
        assertShown(R.id.screen_single_birthday);
        pick(R.id.screen_single_birthday, R.id.dp_my_birth, 1990, 4, 15);
        click(R.id.screen_single_birthday, R.id.btn_set_birth);
        assertShown(R.id.screen_single_chart);

        GraphView graph = view(R.id.screen_single_chart, R.id.graph_view);
        // The 999 ms tolerance accepts any time within the same second.
        assertEquals(day(1990, 4, 15), graph.getBirthday(), 999d);
        // The chart runs from 6 days before the diagnosis day to 20 days after it; the one-hour
        // tolerance allows for a day of 23 or 25 hours.
        assertEquals(6 * DAY, graph.getXaxis() - graph.getXmin(), 3600000d);
        assertEquals(20 * DAY, graph.getXmax() - graph.getXaxis(), 3600000d);
        Bitmap picture = draw(graph);
        for (int color : new int[] {R.color.line_red, R.color.line_blue, R.color.line_yellow}) {
            // Each of the three curves must leave more than 100 pixels of its own exact colour in
            // the 480×400 picture.
            assertTrue(count(picture, activity.getColor(color)) > 100);
        }

        // Fractional days from birth to the diagnosis day, used as the sine phase.
        double days = (graph.getXaxis() - graph.getBirthday()) / (double) DAY;
        String page = html(R.id.screen_single_chart);
        // Each value is sin(2π·days/period) printed with two decimals after the label and a space;
        // at days = 23/4 the physical value would be 1.00.
        assertTrue(page.contains(activity.getString(R.string.gc_physical) + String.format(Locale.US, " %.2f", Math.sin(days * 2 * Math.PI / 23))));
        assertTrue(page.contains(activity.getString(R.string.gc_emotional) + String.format(Locale.US, " %.2f", Math.sin(days * 2 * Math.PI / 28))));
        assertTrue(page.contains(activity.getString(R.string.gc_intellectual) + String.format(Locale.US, " %.2f", Math.sin(days * 2 * Math.PI / 33))));
        float physical = graph.computeSine(graph.getXaxis(), 23);
        float physicalNext = graph.computeSine(graph.getXaxis() + DAY, 23);
        // The physical text is built from today's value and tomorrow's, so it depends on which way
        // the curve is heading.
        assertTrue(page.contains(activity.getPhysicalText(physical, physicalNext)));
    }

    @Test
    public void diagnosisDateDialogSetsDateOnOkOnly() {
        start();
        click(R.id.screen_main_menu, R.id.btn_to_single_chart);
        click(R.id.screen_single_birthday, R.id.btn_set_birth);
        GraphView graph = view(R.id.screen_single_chart, R.id.graph_view);
        long today = graph.getXaxis();

        click(R.id.screen_single_chart, R.id.btn_diagnosis_date);
        // A cancelled dialog must leave the diagnosis day as it was.
        dialog().cancel();
        idle();
        assertEquals(today, graph.getXaxis());

        click(R.id.screen_single_chart, R.id.btn_diagnosis_date);
        AlertDialog dialog = dialog();
        ((DatePicker) dialog.findViewById(R.id.dateselect_datepicker)).updateDate(2030, 0, 10);
        dialog.findViewById(R.id.button_ok).performClick();
        assertFalse(dialog.isShowing());
        assertShown(R.id.screen_single_chart);
        assertEquals(day(2030, 0, 10), graph.getXaxis(), 999d);

        // Back goes straight to the birthday screen, so the date dialog adds no step to the
        // history.
        back();
        assertShown(R.id.screen_single_birthday);
    }

    @Test
    public void pairChartShowsCompatibilityWithPhaseLabels() {
        start();
        click(R.id.screen_main_menu, R.id.btn_to_pair_chart);
        assertShown(R.id.screen_pair_birthday);
        pick(R.id.screen_pair_birthday, R.id.dp_my_birth, 1990, 0, 1);
        // The two birthdays are 11 days apart, which fixes every percentage below.
        pick(R.id.screen_pair_birthday, R.id.dp_you_birth, 1990, 0, 12);
        click(R.id.screen_pair_birthday, R.id.btn_set_birth);
        assertShown(R.id.screen_pair_chart);

        GraphView2 graph = view(R.id.screen_pair_chart, R.id.graph_view2);
        assertEquals(day(1990, 0, 1), graph.getMyBirthday(), 999d);
        assertEquals(day(1990, 0, 12), graph.getYourBirthday(), 999d);
        String page = html(R.id.screen_pair_chart);
        for (int rhythm : new int[] {23, 28, 33}) {
            // Expected compatibility is |cos(11π/period)| × 100; for period 28 that is about
            // 33.03.
            float percent = (float) Math.abs(Math.cos(11 * Math.PI / rhythm)) * 100;
            // The page shows the percentage, "%", a space and the phase label for that percentage.
            assertTrue(page.contains(String.format(Locale.US, "%.2f%% %s", percent, activity.getPhaseLabel(percent))));
        }
    }

    @Test
    public void personListAddsAndEditsPeople() {
        start();
        click(R.id.screen_main_menu, R.id.btn_to_person_list);
        // With no saved people, opening the list goes straight to the editor.
        assertShown(R.id.screen_person_edit);
        addPerson("Alice", 1985, 6, 20);
        assertShown(R.id.screen_person_list);
        click(R.id.screen_person_list, R.id.btn_add);
        addPerson("Bob", 1991, 2, 3);

        RecyclerView list = view(R.id.screen_person_list, R.id.rv_person_list);
        // A new person is put first, so Bob, added last, is at the top.
        assertEquals(Arrays.asList("Bob", "Alice"), names(list));
        View alice = row(list, 1);
        String birthday = DateUtils.formatDateTime(activity, day(1985, 6, 20), DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_ALL);
        // The birthday text must use the same DateUtils flags as the adapter.
        assertEquals(birthday, ((TextView) alice.findViewById(R.id.personBirthday)).getText().toString());
        assertNotNull(((ImageView) alice.findViewById(R.id.personIcon)).getDrawable());

        alice.findViewById(R.id.actionButton).performClick();
        assertShown(R.id.screen_person_edit);
        assertEquals("Alice", ((EditText) view(R.id.screen_person_edit, R.id.et_person_edit_name)).getText().toString());
        // Saving from the edit button replaces Alice in place; the list keeps its length and
        // order.
        addPerson("Alicia", 1985, 6, 21);
        assertEquals(Arrays.asList("Bob", "Alicia"), names(list));
    }

    @Test
    public void tappingPersonOpensTheirChart() {
        savePeople(person("Alice", "1985/07/20"));
        start();
        click(R.id.screen_main_menu, R.id.btn_to_person_list);
        row(view(R.id.screen_person_list, R.id.rv_person_list), 0).performClick();
        assertShown(R.id.screen_person_chart);
        assertEquals("Alice", ((TextView) view(R.id.screen_person_chart, R.id.tv_graph_personname)).getText().toString());
        GraphView graph = view(R.id.screen_person_chart, R.id.graph_view);
        // No tolerance here: the saved birthday parses to the same local midnight that day()
        // builds.
        assertEquals(day(1985, 6, 20), graph.getBirthday());
        assertTrue(html(R.id.screen_person_chart).contains(activity.getString(R.string.gc_physical)
                + String.format(Locale.US, " %.2f", graph.computeSine(graph.getXaxis(), 23))));
    }

    @Test
    public void rowsMoveAndSwipeAwayWithUndoOnBothLists() throws Exception {
        savePeople(person("A", "1980/01/01"), person("B", "1981/01/01"), person("C", "1982/01/01"));
        start();
        click(R.id.screen_main_menu, R.id.btn_to_person_list);
        RecyclerView list = view(R.id.screen_person_list, R.id.rv_person_list);
        // Dragging position 0 to 2 on [A, B, C] shifts B and C up one step and gives [B, C, A].
        drag(list, 0, 2);
        assertEquals(Arrays.asList("B", "C", "A"), names(list));
        // Swiping C at position 1 leaves [B, A]; undo must put C back at the same position.
        swipeAndUndo(list, 1, Arrays.asList("B", "A"));
        assertEquals(Arrays.asList("B", "C", "A"), names(list));

        back();
        click(R.id.screen_main_menu, R.id.btn_to_pair_person_list);
        // The pair list first asks for the user's birthday, and pressing set opens it with the
        // same saved order.
        click(R.id.screen_single_birthday, R.id.btn_set_birth);
        list = view(R.id.screen_pair_list, R.id.rv_person_list);
        // Dragging 2 to 0 on [B, C, A] gives [A, B, C].
        drag(list, 2, 0);
        assertEquals(Arrays.asList("A", "B", "C"), names(list));
        swipeAndUndo(list, 0, Arrays.asList("B", "C"));
        assertEquals(Arrays.asList("A", "B", "C"), names(list));
    }

    @Test
    public void showHideTurnsRowSummariesOnAndOff() {
        savePeople(person("Alice", "1985/07/20"));
        start();
        click(R.id.screen_main_menu, R.id.btn_to_person_list);
        RecyclerView list = view(R.id.screen_person_list, R.id.rv_person_list);
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.graphLayout).getVisibility());
        click(R.id.screen_person_list, R.id.btn_show_hide);
        View row = row(list, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.graphLayout).getVisibility());
        GraphView graph = new GraphView(activity);
        graph.setBirthday(day(1985, 6, 20));
        long today = today();
        // With summaries on, the person list shows an aspect text from today's and tomorrow's
        // physical values, not a number.
        String aspect = AppUtils.getAspectText(activity, graph.computeSine(today, 23), graph.computeSine(today + DAY, 23));
        assertEquals(aspect, ((TextView) row.findViewById(R.id.physicalText)).getText().toString());
        click(R.id.screen_person_list, R.id.btn_show_hide);
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.graphLayout).getVisibility());

        back();
        click(R.id.screen_main_menu, R.id.btn_to_pair_person_list);
        // 31 July against Alice's 20 July is 11 days, so the emotional value is |cos(11π/28)| ×
        // 100, about "33.03%".
        pick(R.id.screen_single_birthday, R.id.dp_my_birth, 1985, 6, 31);
        click(R.id.screen_single_birthday, R.id.btn_set_birth);
        list = view(R.id.screen_pair_list, R.id.rv_person_list);
        click(R.id.screen_pair_list, R.id.btn_show_hide);
        row = row(list, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.graphLayout).getVisibility());
        assertEquals(String.format(Locale.US, "%.2f%%", Math.abs(Math.cos(11 * Math.PI / 28)) * 100),
                ((TextView) row.findViewById(R.id.emotionalText)).getText().toString());
    }

    @Test
    public void pairListComparesSavedPeopleWithMyBirthday() {
        start();
        click(R.id.screen_main_menu, R.id.btn_to_pair_person_list);
        assertShown(R.id.screen_single_birthday);
        pick(R.id.screen_single_birthday, R.id.dp_my_birth, 1990, 0, 1);
        click(R.id.screen_single_birthday, R.id.btn_set_birth);
        // The pair list also goes to the editor first when no people are saved.
        assertShown(R.id.screen_person_edit);
        addPerson("Bob", 1990, 0, 12);
        assertShown(R.id.screen_pair_list);
        RecyclerView list = view(R.id.screen_pair_list, R.id.rv_person_list);
        row(list, 0).findViewById(R.id.actionButton).performClick();
        addPerson("Robert", 1990, 0, 12);
        // Editing through the row's action button replaces Bob with Robert rather than adding a
        // second row.
        assertEquals(Arrays.asList("Robert"), names(list));

        row(list, 0).performClick();
        assertShown(R.id.screen_pair_person_chart);
        assertEquals("Robert", ((TextView) view(R.id.screen_pair_person_chart, R.id.tv_graph_personname)).getText().toString());
        GraphView2 graph = view(R.id.screen_pair_person_chart, R.id.graph_view2);
        assertEquals(day(1990, 0, 1), graph.getMyBirthday(), 999d);
        assertEquals(day(1990, 0, 12), graph.getYourBirthday(), 999d);
        // Period 33 is the intellectual rhythm, again for birthdays 11 days apart.
        float percent = (float) Math.abs(Math.cos(11 * Math.PI / 33)) * 100;
        assertTrue(html(R.id.screen_pair_person_chart).contains(String.format(Locale.US, "%.2f%% %s", percent, activity.getPhaseLabel(percent))));
    }

    @Test
    public void iconPickerColoursAndPhotoAreKeptOnlyOnOk() throws Exception {
        savePeople(person("Alice", "1985/07/20"));
        start();
        click(R.id.screen_main_menu, R.id.btn_to_person_list);
        RecyclerView list = view(R.id.screen_person_list, R.id.rv_person_list);
        row(list, 0).findViewById(R.id.actionButton).performClick();
        click(R.id.screen_person_edit, R.id.iv_person_edit_image);
        AlertDialog picker = dialog();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.linearlayout_selected_icon).getVisibility());
        // For an existing person the picker shows the selected-icon area and hides the no-image
        // button.
        assertEquals(View.GONE, picker.findViewById(R.id.btn_pick_noimage).getVisibility());
        picker.findViewById(R.id.btn_pick_icon_pink).performClick();
        // Back after choosing pink discards the choice, so the saved list must still hold the
        // seeded colour.
        back();
        controller.pause();
        assertTrue(prefs().getString("mPersonDataList", "").contains("#2196F3"));
        // Resumes the activity so the test can keep using it.
        controller.resume();

        row(list, 0).findViewById(R.id.actionButton).performClick();
        pickPhoto(photo(1600, 800, ExifInterface.ORIENTATION_ROTATE_90));
        ImageButton icon = view(R.id.screen_person_edit, R.id.iv_person_edit_image);
        Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        // The test expects the 1600×800 photo tagged as rotated 90° to come back portrait at a
        // quarter of each side: 200 wide and 400 tall.
        assertEquals(200, shown.getWidth());
        assertEquals(400, shown.getHeight());
        click(R.id.screen_person_edit, R.id.button_ok);
        controller.pause();
        PersonData alice = new GsonBuilder().setDateFormat("yyyy/MM/dd HH:mm:ss").create()
                .fromJson(prefs().getString("mPersonDataList", ""), PersonData[].class)[0];
        // Pressing OK saves the person as an image icon with a file name under the app's files
        // directory.
        assertEquals(PersonData.ICON_CATEGORY_IMAGE, alice.mIconCategory);
        File saved = new File(activity.getFilesDir(), alice.mIconFilename);
        Bitmap file = null;
        // The file may appear only after pause returns, so it is polled up to 500 times at 10 ms,
        // about 5 seconds.
        for (int i = 0; i < 500 && file == null; i++) {
            Thread.sleep(10);
            file = saved.exists() ? BitmapFactory.decodeStream(new FileInputStream(saved)) : null;
        }
        assertEquals(200, file.getWidth());
        assertEquals(400, file.getHeight());
    }

    @Test
    public void backWalksHistoryAndOffersRatingAtMenu() {
        savePeople(person("Alice", "1985/07/20"));
        start();
        click(R.id.screen_main_menu, R.id.btn_to_person_list);
        row(view(R.id.screen_person_list, R.id.rv_person_list), 0).performClick();
        assertShown(R.id.screen_person_chart);
        // Back walks the screen history: chart, then list, then menu.
        back();
        assertShown(R.id.screen_person_list);
        back();
        assertShown(R.id.screen_main_menu);

        // A start time a minute ago with 4 valid runs makes back at the menu offer the rating
        // dialog instead of leaving.
        prefs().edit().putLong("StartTime", System.currentTimeMillis() - 60000).putInt("validExecuteTimes", 4).commit();
        back();
        dialog().findViewById(R.id.button_ratenow).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=jp.gr.java_conf.siranet.biorhythm", store.getDataString());
        // Rating now records ratedUs and keeps the activity open.
        assertTrue(prefs().getBoolean("ratedUs", false));
        assertFalse(activity.isFinishing());

        // A device with no store app: "rate now" opens nothing and still records ratedUs.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Clears ratedUs and sets the count read by the dialog so that the next back at the menu
        // shows it again.
        prefs().edit().putBoolean("ratedUs", false).putInt("validExecuteTimesFromOpenDialog", 4).commit();
        back();
        dialog().findViewById(R.id.button_ratenow).performClick();
        assertTrue(prefs().getBoolean("ratedUs", false));

        prefs().edit().putBoolean("ratedUs", false).putInt("validExecuteTimesFromOpenDialog", 4).commit();
        back();
        // Closing the rating dialog finishes the activity.
        dialog().findViewById(R.id.btn_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseSavesDataAndNextStartReadsItBack() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        assertTrue(new File(files, "kept.png").createNewFile());
        assertTrue(new File(files, "stray.png").createNewFile());
        savePeople(person("Alice", "1985/07/20").replace("\"mIconFilename\":\"\"", "\"mIconFilename\":\"kept.png\""));
        start();
        assertTrue(new File(files, "kept.png").exists());
        // Start deletes image files that no saved person names: kept.png stays and stray.png goes.
        assertFalse(new File(files, "stray.png").exists());

        click(R.id.screen_main_menu, R.id.btn_to_person_list);
        click(R.id.screen_person_list, R.id.btn_show_hide);
        back();
        click(R.id.screen_main_menu, R.id.btn_to_pair_chart);
        pick(R.id.screen_pair_birthday, R.id.dp_my_birth, 1970, 1, 2);
        pick(R.id.screen_pair_birthday, R.id.dp_you_birth, 1971, 2, 3);
        AdContainerLayout ads = activity.findViewById(R.id.cl_ads_container);
        // A single touch-down counts as one ad touch and is stored on pause with today's date.
        ads.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        controller.pause();

        assertTrue(prefs().getString("mPersonDataList", "").contains("Alice"));
        assertTrue(prefs().getBoolean("mShowDiagnosis", false));
        // Birthdays set on the pair screen are saved even without pressing set.
        assertEquals(day(1970, 1, 2), prefs().getLong("mybirthdayCalendar", 0), 999d);
        assertEquals(day(1971, 2, 3), prefs().getLong("yourbirthdayCalendar", 0), 999d);
        assertEquals(1, prefs().getInt("adTouchNum", 0));
        assertEquals(DateFormat.format("yyyyMMdd", new Date()).toString(), prefs().getString("adTouchLastDate", ""));
        assertEquals(Storage.ADCOMPANY_ADMOB, prefs().getInt("AdCompany", -1));
        // The stored version code must be 1.
        assertEquals(1, prefs().getInt("versionCode", -1));

        // Zeroing the old container shows that the new activity reads the touch count from
        // preferences, not from the old view.
        ads.setTouchNum(0);
        start();
        assertEquals(1, ((AdContainerLayout) activity.findViewById(R.id.cl_ads_container)).getTouchNum());
        click(R.id.screen_main_menu, R.id.btn_to_pair_chart);
        // The pair pickers start from the saved birthdays.
        assertEquals(1970, ((DatePicker) view(R.id.screen_pair_birthday, R.id.dp_my_birth)).getYear());
        assertEquals(1971, ((DatePicker) view(R.id.screen_pair_birthday, R.id.dp_you_birth)).getYear());
        back();
        click(R.id.screen_main_menu, R.id.btn_to_person_list);
        View row = row(view(R.id.screen_person_list, R.id.rv_person_list), 0);
        assertEquals("Alice", ((TextView) row.findViewById(R.id.personName)).getText().toString());
        // The summaries switch saved earlier is on again after restart.
        assertEquals(View.VISIBLE, row.findViewById(R.id.graphLayout).getVisibility());
    }

    @Test
    public void recreationKeepsScreenHistoryEditorAndDiagnosisDate() {
        savePeople(person("Alice", "1985/07/20"), person("Bob", "1990/01/01"));
        start();
        click(R.id.screen_main_menu, R.id.btn_to_person_list);
        click(R.id.screen_person_list, R.id.btn_diagnosis_date);
        AlertDialog dateDialog = dialog();
        ((DatePicker) dateDialog.findViewById(R.id.dateselect_datepicker)).updateDate(2030, 0, 10);
        dateDialog.findViewById(R.id.button_ok).performClick();
        // Keeps the button text to compare after recreation.
        String date = ((TextView) view(R.id.screen_person_list, R.id.btn_diagnosis_date)).getText().toString();
        row(view(R.id.screen_person_list, R.id.rv_person_list), 1).findViewById(R.id.actionButton).performClick();

        controller.recreate();
        // recreate() builds a new activity instance, so the field must be refreshed.
        activity = controller.get();
        assertShown(R.id.screen_person_edit);
        // The editor comes back open on the same person, Bob, with the history behind it.
        assertEquals("Bob", ((EditText) view(R.id.screen_person_edit, R.id.et_person_edit_name)).getText().toString());
        back();
        assertShown(R.id.screen_person_list);
        // The diagnosis date chosen before recreation is kept.
        assertEquals(date, ((TextView) view(R.id.screen_person_list, R.id.btn_diagnosis_date)).getText().toString());
        back();
        assertShown(R.id.screen_main_menu);
    }

    @Test
    public void consentDecidesAdNetworkAndAdTouchesAreCapped() {
        start();
        assertTrue(banner() instanceof AdView);
        assertEquals(Storage.ADCOMPANY_ADMOB, Storage.getInstance().AdCompany);
        AdContainerLayout ads = activity.findViewById(R.id.cl_ads_container);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        for (int touch = 1; touch <= 6; touch++) {
            // The first six touch-downs pass through to the banner.
            assertFalse(ads.onInterceptTouchEvent(down));
        }
        // From the seventh touch-down on, the container intercepts the touches itself.
        assertTrue(ads.onInterceptTouchEvent(down));

        tcString(1, 2, 7, 9, 10);
        // This set of purposes is reported as requiring consent.
        assertTrue(activity.isConsentRequired());
        tcString(1, 2, 7, 9);
        start();
        // Without purpose 10 the next start places a BannerView and records UnityAds as the ad
        // company.
        assertTrue(banner() instanceof BannerView);
        assertEquals(Storage.ADCOMPANY_UNITYADS, Storage.getInstance().AdCompany);

        tcString(1, 2, 7, 9, 10);
        RuntimeEnvironment.setQualifiers("ru-rRU");
        start();
        // Even with purpose 10 present, the ru-rRU locale gets the BannerView.
        assertTrue(banner() instanceof BannerView);
    }

    @Test
    public void screensColoursAndAdTouchesAreLoggedAsSelectContent() throws Exception {
        savePeople(person("Alice", "1985/07/20"));
        start();
        // Waits up to 5 seconds for the start-up user property to be logged before the actions
        // below.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("FirebaseAnalytics").stream().noneMatch(log -> log.msg.startsWith("userProperty")); i++) {
            Thread.sleep(10);
        }
        click(R.id.screen_main_menu, R.id.btn_to_person_list);
        row(view(R.id.screen_person_list, R.id.rv_person_list), 0).findViewById(R.id.actionButton).performClick();
        click(R.id.screen_person_edit, R.id.iv_person_edit_image);
        dialog().findViewById(R.id.btn_pick_icon_blue).performClick();
        AdContainerLayout ads = activity.findViewById(R.id.cl_ads_container);
        ads.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));

        assertTrue(logged("g21_list", "screen"));
        assertTrue(logged("blue", "color"));
        // A screen change, a colour choice and an ad touch are each logged as select_content with
        // their own id and content type.
        assertTrue(logged("g22_1_birth", "Ad"));
    }

    static boolean logged(String id, String type) {
        // A match needs a select_content line that contains both the item id and the content type.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.startsWith("select_content")
                && log.msg.contains("item_id=" + id) && log.msg.contains("content_type=" + type));
    }

    View banner() {
        // The banner is the container's first child.
        return ((ViewGroup) activity.findViewById(R.id.cl_ads_container)).getChildAt(0);
    }

    static void tcString(int... purposes) {
        // Builds a version 2 TC string stamped now, with consent for the given purposes only.
        TCStringEncoder.Builder consent = TCStringEncoder.newBuilder().version(2)
                .created(Instant.now()).lastUpdated(Instant.now());
        for (int purpose : purposes) {
            consent.addPurposesConsent(purpose);
        }
        // Stored as IABTCF_TCString in the package's default preferences file with commit(), so it
        // is in place before the next start().
        RuntimeEnvironment.getApplication().getSharedPreferences("jp.gr.java_conf.siranet.biorhythm_preferences", 0)
                .edit().putString("IABTCF_TCString", consent.encode()).commit();
    }

    void addPerson(String name, int year, int month, int date) {
        ((EditText) view(R.id.screen_person_edit, R.id.et_person_edit_name)).setText(name);
        // Months count from 0, as in pick().
        pick(R.id.screen_person_edit, R.id.dp_person_edit_date, year, month, date);
        click(R.id.screen_person_edit, R.id.button_ok);
    }

    static ItemTouchHelper.Callback touchCallback(RecyclerView list) throws Exception {
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        // Reads ItemTouchHelper's private callback; the helper is expected as the list's second
        // item decoration.
        return (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(1));
    }

    static void drag(RecyclerView list, int from, int to) throws Exception {
        // Lays the list out first so both positions have view holders.
        row(list, 0);
        // onMove must accept the drop, which also moves the rows in the adapter.
        assertTrue(touchCallback(list).onMove(list, list.findViewHolderForAdapterPosition(from), list.findViewHolderForAdapterPosition(to)));
    }

    void swipeAndUndo(RecyclerView list, int position, List<String> afterSwipe) throws Exception {
        row(list, 0);
        // Calls the swipe result directly with LEFT, skipping the gesture.
        touchCallback(list).onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
        assertEquals(afterSwipe, names(list));
        // Lets the posted snackbar show before its action view is looked up.
        idle();
        // The undo action is the Material snackbar's action view, found in the window's decor
        // view.
        TextView undo = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(activity.getString(R.string.undo), undo.getText().toString());
        undo.performClick();
    }
}
