/*
 * Runs a biorhythm app in one activity that swaps full-screen views inside one layout: a menu, a
 * single chart and a paired chart from entered birthdays, and list, edit and chart screens for
 * saved people. Most show…Screen methods hide every view, reveal one, wire its listeners, push
 * their screen number onto mGamenStack and log an analytics event. The back key and state restore
 * replay that stack by calling the matching show method, which pushes again. People live in
 * mPersonDataList, which both list adapters are built from, and are saved as JSON in the DataSave
 * preferences on pause. On a fresh start, onCreate also requests consent information that picks
 * AdMob or Unity Ads, sets Firebase user properties on a background thread, and deletes files in
 * the app's files directory that no saved person's icon names.
 */
package jp.gr.java_conf.siranet.biorhythm;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Size;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.iabtcf.decoder.TCString;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.Locale;

public class MainActivity extends BaseAdActivity {

    /**
     * Dates in the saved person list and in the saved diagnosis date go through this pattern, so
     * they keep only whole seconds. Any milliseconds left in a Calendar are dropped on a save and
     * reload.
     */
    private Gson mGson = new GsonBuilder()
            .setDateFormat("yyyy/MM/dd HH:mm:ss")
            .create();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    // 画面番号: 11メニュー, 12-15簡易診断, 21-25人物, 31-34相性
    private int mCurrentGamen = 0;
    /**
     * Navigation history, with the head as the current screen. Each screen method pushes its own
     * number, so going back pops the current entry and then pops the one beneath and shows it
     * again, and that screen pushes itself once more. Code that re-shows the same screen must pop
     * first, or the history grows.
     */
    private Deque<Integer> mGamenStack = new ArrayDeque<>();

    /**
     * Read from JSON in onCreate and given to both the person list adapter and the pair list
     * adapter, so both lists are built from this one ArrayList. onPause writes back what
     * mPersonAdapter returns.
     */
    private ArrayList<PersonData> mPersonDataList;
    /**
     * Reference day for every chart and list, set to today's midnight on start. Afterwards only
     * the OK button of showBirthdayDialog and state restore change it.
     */
    private Date mDiagnosisDate;
    /**
     * Whether list rows show their graph. The person list and the pair list toggle the same flag,
     * and onPause saves it under mShowDiagnosis.
     */
    private boolean mShowDiagnosis = false;

    /* ===== for Edit ===== */
    private int mEditPosition; // 編集対象のposition(0から)
    /**
     * Working person for the editor screen. Name, birthday and the three staged icon fields below
     * are copied into it only when the editor's OK button is pressed, so icon choices made in
     * showIconPicker or handlePickedPhoto do not reach a person without that press.
     */
    private PersonData mPersonDataWork;
    /**
     * handlePickedPhoto sets this to ICON_CATEGORY_IMAGE, and the no-image button in
     * showIconPicker sets it back to ICON_CATEGORY_DEFAULT.
     */
    private int mPersonDataWork_mIconCategory; // 1:デフォルトのイメージ、2:写真を選択した場合
    private String mPersonDataWork_mIconColor;
    /**
     * Name of a picked photo's file in the app's files directory. onCreate deletes files that no
     * saved person names, so a photo that was picked but never confirmed with OK is removed at the
     * next fresh start.
     */
    private String mPersonDataWork_mIconFilename;

    /* ===== for Show ===== */
    private int mShowPosition; // グラフで閲覧対象のposition(0から)

    /* ===== for Single ===== */
    private Calendar mMyBirthday;

    /* ===== for pair ===== */
    private Calendar mYourBirthday;

    private RecyclerView mPersonRecycler;
    private PersonListAdapter mPersonAdapter;
    private DividerItemDecoration mPersonItemDecoration;
    private RecyclerView.LayoutManager mPersonLayoutManager;
    private RecyclerView mPairRecycler;
    private PairListAdapter mPairAdapter;
    private DividerItemDecoration mPairItemDecoration;
    private RecyclerView.LayoutManager mPairLayoutManager;

    /**
     * Assigned on a background thread started in onCreate, so it can still be null when the first
     * screen logs its event. logScreenEvent checks for null and drops events until then.
     */
    private FirebaseAnalytics analytics;
    /**
     * Obtained in onCreate and read again by every checkConsentStatus call, including the repeat
     * call made after a consent form is dismissed.
     */
    private ConsentInformation consentInfo;

    static {
        // Loads libnative-lib when the class is first initialized. If the library cannot be found,
        // System.loadLibrary throws UnsatisfiedLinkError and the activity class cannot be used.
        System.loadLibrary("native-lib");
    }

    /* === [photoPicker] ================================== */

    private void handlePickedPhoto(Uri uri) {
        // A null uri means the picker closed without a choice. Only a log line is written, and the
        // editor keeps its current icon.
        if (uri != null) {
            // decodeSampledBitmap aims at 400 by 400 pixels and returns null when the stream
            // cannot be opened, the scale factor is zero or memory runs out. A null result skips
            // every step below.
            Bitmap bitmap = decodeSampledBitmap(uri);
            // EXIF orientation is only read on API level 24 and above. Older devices keep the
            // bitmap exactly as decoded.
            if(Build.VERSION.SDK_INT >= 24)
                if(bitmap != null) try (InputStream is = getContentResolver().openInputStream(uri)) {
                    if(is != null) {
                        // A photo without the tag yields ORIENTATION_UNDEFINED, which matches no
                        // case, so the bitmap is used as decoded. ORIENTATION_NORMAL also falls
                        // through unchanged.
                        int orientation = ExifHelper.readExif(is).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        Matrix m = new Matrix();
                        // Plain rotations go through AppUtils.rotateBitmap. Mirrored orientations
                        // build a Matrix, because m starts as identity and postScale and
                        // postRotate are applied in call order.
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                bitmap = AppUtils.rotateBitmap(bitmap, 90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                bitmap = AppUtils.rotateBitmap(bitmap, 180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                bitmap = AppUtils.rotateBitmap(bitmap, 270);
                                break;
                            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                                m.postScale(-1, 1); // 左右反転
                                bitmap = AppUtils.transformBitmap(bitmap, m);
                                break;
                            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                                m.postScale(1, -1); // 上下反転
                                bitmap = AppUtils.transformBitmap(bitmap, m);
                                break;
                            // Transpose is built as a left-right mirror followed by a 270-degree
                            // rotation. Since postRotate comes after postScale, the mirror is
                            // applied to the pixels first.
                            case ExifInterface.ORIENTATION_TRANSPOSE:
                                m.postScale(-1, 1); // 左右反転
                                m.postRotate(270);
                                bitmap = AppUtils.transformBitmap(bitmap, m);
                                break;
                            // Transverse uses the same mirror, then a 90-degree rotation instead
                            // of 270.
                            case ExifInterface.ORIENTATION_TRANSVERSE:
                                m.postScale(-1, 1); // 左右反転
                                m.postRotate(90);
                                bitmap = AppUtils.transformBitmap(bitmap, m);
                                break;
                        }
                    }
                } catch (IOException e) {
                }
            // If reading EXIF threw IOException, the catch above ignores it and the unrotated
            // bitmap continues here.
            if(bitmap != null) {
                // The generated id becomes the file name for SaveBitmapTask and the staged
                // mPersonDataWork_mIconFilename, so the saved person later names the same file
                // that the task writes.
                String fileName = String.valueOf(new UniqueIdGenerator().nextId());
                // Saving runs on its own HandlerThread so the UI thread does not wait for file
                // I/O. quitSafely right after post still lets the already queued task run before
                // the looper stops, and the thread then ends.
                HandlerThread bgThread = new HandlerThread("saveBitmap");
                bgThread.start();
                Handler bgHandler = new Handler(bgThread.getLooper());
                bgHandler.post(new SaveBitmapTask(this, fileName, bitmap)); // 非同期で画像保存
                bgThread.quitSafely();
                // Only the staged fields change. The person being edited takes them when the
                // editor's OK button copies them into mPersonDataWork.
                mPersonDataWork_mIconCategory = PersonData.ICON_CATEGORY_IMAGE;
                mPersonDataWork_mIconFilename = fileName;
                ImageView imageView = findViewById(R.id.screen_person_edit).findViewById(R.id.iv_person_edit_image);
                // Clears the SRC_IN tint that the default icon uses, otherwise the photo would
                // show as a single flat colour.
                imageView.clearColorFilter();
                imageView.setImageBitmap(bitmap);
            }
        } else {
            LogUtil.log("PhotoPicker", "No media selected");
        }
    }
    /**
     * Registered in a field initializer so the registration happens while the activity is being
     * constructed. The Activity Result API requires launchers to be registered before the activity
     * reaches the started state.
     */
    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncher =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> handlePickedPhoto(uri));


    /* === [screen manager] ================================== */

    private void logGamenStack() {
        // ArrayDeque iterates from head to tail, so the log reads from the current screen down to
        // the oldest, for example "21|11|" for the person list opened from the menu.
        Iterator itr = mGamenStack.iterator();
        StringBuffer s = new StringBuffer();
        while (itr.hasNext()){
            s.append(itr.next().toString() + "|");
        }
        LogUtil.log("check1", s.toString());
    }

    public void showMainMenu() {
        ((AdContainerLayout)findViewById(R.id.cl_ads_container)).setScreenId("g11_easy");
        logScreenEvent("g11_easy", "g11_easy", "screen");
        LogUtil.log("check1","goG11");
        mCurrentGamen = 11;
        // Pushes even if 11 is already on top. Back and restore pop the entry first, so the menu
        // appears once in the history.
        mGamenStack.push(11);
        logGamenStack();
        hideAllScreens();
        View screen = findViewById(R.id.screen_main_menu);
        screen.setVisibility(View.VISIBLE);
        Button btn;
        // Listeners are set again on each visit. setOnClickListener replaces the previous one, so
        // repeated visits do not stack handlers.
        btn = screen.findViewById(R.id.btn_to_single_chart);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSingleBirthdayScreen();
            }

        });
        btn = screen.findViewById(R.id.btn_to_pair_chart);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPairBirthdayScreen();
            }

        });
        btn = screen.findViewById(R.id.btn_to_person_list);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPersonListScreen();
                // With no saved people, the list screen is pushed and then the editor for a new
                // entry (position -1), leaving 22 over 21 over 11. Back from the editor therefore
                // lands on the empty list.
                if (mPersonDataList.size() == 0) { // ないなら強制的に追加画面へ
                    mEditPosition = -1;
                    showPersonEditScreen();
                }
            }

        });
        btn = screen.findViewById(R.id.btn_to_pair_person_list);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The saved-people pair flow first asks for the user's own birthday, through
                // showPairBirthdayPickScreen, before showing the list.
                showPairBirthdayPickScreen();
            }

        });
    }

    /* ===== Single ===== */

    public void showSingleBirthdayScreen() {
        ((AdContainerLayout)findViewById(R.id.cl_ads_container)).setScreenId("g12_1_birth");
        logScreenEvent("g12_1_birth", "g12_1_birth", "screen");
        LogUtil.log("check1","goG12");
        mCurrentGamen = 12;
        // Screen 12 reuses the shared birthday picker. Pressing its set button runs the callback,
        // which pushes 13 above 12, so back from the chart returns to the picker.
        mGamenStack.push(12);
        logGamenStack();
        showBirthdayPickerScreen(new Callback() {
            @Override
            public void onComplete() {
                showSingleChartScreen();
            }
        });
    }

    public void showSingleChartScreen() {
        ((AdContainerLayout)findViewById(R.id.cl_ads_container)).setScreenId("g13_1_graph");
        logScreenEvent("g13_1_graph", "g13_1_graph", "screen");
        LogUtil.log("check1","goG13");
        mCurrentGamen = 13;
        mGamenStack.push(13);
        logGamenStack();
        // Draws the user's chart around mDiagnosisDate, then shows the day's three values with
        // their texts in the WebView below the graph.
        hideAllScreens();
        View screen = findViewById(R.id.screen_single_chart);
        screen.setVisibility(View.VISIBLE);

        float physical = 0, emotional = 0, intellectual = 0;
        float physicalNext = 0, emotionalNext = 0, intellectualNext = 0;

        GraphView graphview = screen.findViewById(R.id.graph_view);
        graphview.setBirthday(mMyBirthday.getTimeInMillis());

        Calendar diagnosis = Calendar.getInstance();

        diagnosis.setTime(mDiagnosisDate);
        // The visible window runs from six days before to twenty days after the diagnosis day.
        // Calendar.add rolls over month and year ends, so the third of a month minus six days
        // lands near the end of the previous month.
        diagnosis.add(Calendar.DAY_OF_YEAR, -6);
        graphview.setXmin(diagnosis.getTimeInMillis());

        diagnosis.setTime(mDiagnosisDate);
        diagnosis.add(Calendar.DAY_OF_YEAR, 20);
        graphview.setXmax(diagnosis.getTimeInMillis());

        diagnosis.setTime(mDiagnosisDate);
        // The vertical axis marks the diagnosis day itself, so the current position is drawn at
        // that x.
        graphview.setXaxis(diagnosis.getTimeInMillis());
        // The y range of -1 to 1 with a grid step of 0.2 matches the output range of a sine, which
        // gives ten grid steps from bottom to top.
        graphview.setYmin(-1f);
        graphview.setYmax(1f);
        graphview.setYaxis(0f);
        graphview.setXscale(172800000L); // 2日(86400000×2)
        graphview.setYscale(0.2f);

        // invalidate asks the view to redraw with the new birthday and range. Without it, the old
        // chart could stay on screen until some other redraw.
        graphview.invalidate();

        diagnosis.setTime(mDiagnosisDate);
        // The periods 23, 28 and 33 days are the physical, emotional and intellectual cycles.
        // computeSine is evaluated at the diagnosis day's midnight.
        physical     = graphview.computeSine(diagnosis.getTimeInMillis(), 23f);
        emotional    = graphview.computeSine(diagnosis.getTimeInMillis(), 28f);
        intellectual = graphview.computeSine(diagnosis.getTimeInMillis(), 33f);
        // The following day's values let getPhysicalText and its siblings detect a zero crossing
        // between today and tomorrow. Tomorrow's values are not displayed.
        diagnosis.add(Calendar.DAY_OF_YEAR, +1);
        physicalNext     = graphview.computeSine(diagnosis.getTimeInMillis(), 23f);
        emotionalNext    = graphview.computeSine(diagnosis.getTimeInMillis(), 28f);
        intellectualNext = graphview.computeSine(diagnosis.getTimeInMillis(), 33f);

        Button btn = screen.findViewById(R.id.btn_diagnosis_date);
        diagnosis.setTime(mDiagnosisDate);
        // DateUtils formats the date by the device locale and shows year, weekday and abbreviated
        // names on the button.
        btn.setText(DateUtils.formatDateTime (this, diagnosis.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL ));
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the date opens the dialog. On OK it pops 13 and calls this method again,
                // which pushes 13 back, so changing the date never adds history entries.
                showBirthdayDialog(new Callback() {
                    @Override
                    public void onComplete() {
                        showSingleChartScreen();
                    }
                });
            }

        });

        // Values are formatted with Locale.US so the decimal separator is a point on every device.
        // For example, 0.4567 appears as "0.46". Body colours and labels come from string
        // resources.
        String htmltext =
                "<html><head><meta http-equiv='content-type' content='text/html;charset=UTF-8'></head>" +
                        "<body bgcolor=\"" + getString(R.string.agenda_moderate_bg) + "\" text=\"" + getString(R.string.agenda_moderate_text) + "\">" +
                        "<p style=\"margin:0.3em 0px;\"><font color=\"#0000ff\">" + getString(R.string.gc_physical) + " " + String.format(Locale.US, "%.2f", physical) + "</font>" + "<br>"
                        + getPhysicalText(physical, physicalNext) + "</p>" +
                        "<p style=\"margin:0.3em 0px;\"><font color=\"#ff0000\">" + getString(R.string.gc_emotional) + " " + String.format(Locale.US, "%.2f", emotional) + "</font>" + "<br>"
                        + getEmotionalText(emotional, emotionalNext) + "</p>" +
                        "<font color=\"#00c000\">" + getString(R.string.gc_intellectual) + " " + String.format(Locale.US, "%.2f", intellectual) + "</font>" + "<br>"
                        + getIntellectualText(intellectual, intellectualNext) +
                        "</body></html>";
        WebView webview = screen.findViewById(R.id.web_biorhythm);
        // The HTML string is loaded directly with a null base URL, so the page has no origin to
        // load relative resources from.
        webview.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);
    }

    /* ===== Pair ===== */

    public void showPairBirthdayScreen() {
        ((AdContainerLayout)findViewById(R.id.cl_ads_container)).setScreenId("g14_2_birth");
        logScreenEvent("g14_2_birth", "g14_2_birth", "screen");
        LogUtil.log("check1","goG14");
        mCurrentGamen = 14;
        mGamenStack.push(14);
        logGamenStack();
        // Pressing the set button only moves on to the chart. Both dates have already been written
        // by the pickers' change listeners.
        hideAllScreens();
        View screen = findViewById(R.id.screen_pair_birthday);
        screen.setVisibility(View.VISIBLE);
        // 誕生日選択リスナの追加
        Button btn = screen.findViewById(R.id.btn_set_birth);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPairChartScreen();
            }

        });
        DatePicker datePicker;
        datePicker = screen.findViewById(R.id.dp_my_birth);
        // Each picker change writes straight into mMyBirthday, so the date holds even if the user
        // leaves with back, and onPause saves it. Calendar.set clears hours, minutes and seconds
        // but leaves milliseconds as they were.
        datePicker.init(mMyBirthday.get(Calendar.YEAR), mMyBirthday.get(Calendar.MONTH), mMyBirthday.get(Calendar.DATE), new DatePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mMyBirthday.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
            }
        });
        datePicker = screen.findViewById(R.id.dp_you_birth);
        // The second picker does the same for mYourBirthday, which is only edited here.
        datePicker.init(mYourBirthday.get(Calendar.YEAR), mYourBirthday.get(Calendar.MONTH), mYourBirthday.get(Calendar.DATE), new DatePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mYourBirthday.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
            }
        });
    }

    public void showPairChartScreen() {
        ((AdContainerLayout)findViewById(R.id.cl_ads_container)).setScreenId("g15_2_graph");
        logScreenEvent("g15_2_graph", "g15_2_graph", "screen");
        LogUtil.log("check1","goG15");
        mCurrentGamen = 15;
        mGamenStack.push(15);
        logGamenStack();
        hideAllScreens();
        View screen = findViewById(R.id.screen_pair_chart);
        screen.setVisibility(View.VISIBLE);
        float compatPhysical = 0.0f, compatEmotional = 0.0f, compatIntellectual = 0.0f;
        GraphView2 graphview = screen.findViewById(R.id.graph_view2);

        // GraphView2 gets both birthdays and draws the two sets of cycles over the same window as
        // the single chart.
        graphview.setMyBirthday(mMyBirthday.getTimeInMillis());
        graphview.setYourBirthday(mYourBirthday.getTimeInMillis());

        // 診断日を基準にグラフ表示範囲を決定
        Calendar diagnosis = Calendar.getInstance();
        diagnosis.setTime(mDiagnosisDate);
        diagnosis.add(Calendar.DAY_OF_YEAR, -6);
        graphview.setXmin(diagnosis.getTimeInMillis());
        diagnosis.setTime(mDiagnosisDate);
        diagnosis.add(Calendar.DAY_OF_YEAR, 20);
        graphview.setXmax(diagnosis.getTimeInMillis());
        diagnosis.setTime(mDiagnosisDate);
        graphview.setXaxis(diagnosis.getTimeInMillis());
        graphview.setYmin(-1f);
        graphview.setYmax(1f);
        graphview.setYaxis(0f);
        graphview.setXscale(172800000L); // 2日(86400000×2)
        graphview.setYscale(0.2f);
        graphview.invalidate();

        // 相性を計算
        diagnosis.setTime(mDiagnosisDate);
        // phaseCosine for each period is scaled by 100 into a percentage. getPhaseLabel maps it
        // back to an angle: for example, 0.9 becomes 90.00 and acos(0.9), about 0.45 rad, lies
        // between π/10 and π/5, giving the "good" label.
        compatPhysical = graphview.phaseCosine(23f) * 100f;
        compatEmotional = graphview.phaseCosine(28f) * 100f;
        compatIntellectual = graphview.phaseCosine(33f) * 100f;
        Button btn = screen.findViewById(R.id.btn_diagnosis_date);
        diagnosis.setTime(mDiagnosisDate);
        btn.setText(DateUtils.formatDateTime(this, diagnosis.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL));
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showBirthdayDialog(new Callback() {
                    @Override
                    public void onComplete() {
                        showPairChartScreen();
                    }
                });
            }

        });

        String htmltext;
        // In the format, %% prints a literal percent sign after the two-decimal value, and %s
        // appends the phase label. Unlike the single chart, the description paragraph comes from
        // text_graph_description_2.
        htmltext = "<html>"
                + "<head><meta http-equiv='content-type' content='text/html;charset=UTF-8'></head>"
                + "<body bgcolor=\"" + getString(R.string.agenda_moderate_bg) + "\" text=\"" + getString(R.string.agenda_moderate_text) + "\">"
                + "<p style=\"margin:0.3em 0px;\"><font color=\"#0000ff\">"
                + getString(R.string.gc_physical_2) + " " + String.format(Locale.US, "%.2f%% %s", compatPhysical, getPhaseLabel(compatPhysical))
                + "</font><br>"
                + "</p>"
                + "<p style=\"margin:0.3em 0px;\"><font color=\"#ff0000\">"
                + getString(R.string.gc_emotional_2) + " " + String.format(Locale.US, "%.2f%% %s", compatEmotional, getPhaseLabel(compatEmotional))
                + "</font><br>"
                + "</p>"
                + "<p style=\"margin:0.3em 0px;\"><font color=\"#008000\">"
                + getString(R.string.gc_intellectual_2) + " " + String.format(Locale.US, "%.2f%% %s", compatIntellectual, getPhaseLabel(compatIntellectual))
                + "</font><br>"
                + "</p>"
                + getString(R.string.text_graph_description_2)
                + "</body>"
                + "</html>";
        WebView webview = screen.findViewById(R.id.web_biorhythm);
        // The view is pointed at about:blank before the new HTML is loaded into it.
        webview.loadUrl("about:blank");
        webview.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);
    }

    /* === [Person] ======================================= */

    public void showPersonListScreen() {
        ((AdContainerLayout)findViewById(R.id.cl_ads_container)).setScreenId("g21_list");
        logScreenEvent("g21_list", "g21_list", "screen");
        LogUtil.log("check1","goG21");
        mCurrentGamen = 21;
        mGamenStack.push(21);
        logGamenStack();
        hideAllScreens();
        View screen = findViewById(R.id.screen_person_list);
        screen.setVisibility(View.VISIBLE);
        // The adapter receives the current diagnosis date before notifyDataSetChanged rebinds
        // every row, so row values reflect the day on the button.
        mPersonAdapter.setReferenceDate(mDiagnosisDate);
        mPersonAdapter.notifyDataSetChanged();
        Button btn;
        btn = screen.findViewById(R.id.btn_diagnosis_date);
        Calendar tmpDate = Calendar.getInstance();
        tmpDate.setTime(mDiagnosisDate);
        btn.setText(DateUtils.formatDateTime (this, tmpDate.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL ));
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showBirthdayDialog(new Callback() {
                    @Override
                    public void onComplete() {
                        showPersonListScreen();
                    }
                });
            }

        });
        // Position -1 tells openPersonEditor to start a blank PersonData and to insert it at the
        // top on OK.
        btn = screen.findViewById(R.id.btn_add);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mEditPosition = -1;
                showPersonEditScreen();
            }

        });
        btn = screen.findViewById(R.id.btn_show_hide);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips the shared flag and passes it to the adapter. The pair list's button flips
                // the same field, so both lists follow the last toggle.
                mShowDiagnosis = !mShowDiagnosis;
                if(mPersonAdapter != null) {
                    mPersonAdapter.setShowGraph(mShowDiagnosis);
                    mPersonAdapter.notifyDataSetChanged();
                }
            }

        });
    }

    public void showPersonEditScreen() {
        ((AdContainerLayout)findViewById(R.id.cl_ads_container)).setScreenId("g22_1_birth");
        logScreenEvent("g22_1_birth", "g22_1_birth", "screen");
        LogUtil.log("check1","goG22");
        mCurrentGamen = 22;
        mGamenStack.push(22);
        logGamenStack();
        hideAllScreens();
        // Binds the editor to the person list's RecyclerView, so OK inserts or updates through
        // PersonListAdapter and then returns to the list.
        openPersonEditor(
                mPersonRecycler,
                new Callback() {
                    @Override
                    public void onComplete() {
                        showPersonListScreen();
                    }
                }
        );
    }

    public void showPersonChartScreen() {
        ((AdContainerLayout)findViewById(R.id.cl_ads_container)).setScreenId("g23_1_graph");
        logScreenEvent("g23_1_graph", "g23_1_graph", "screen");
        LogUtil.log("check1","goG23");
        mCurrentGamen = 23;
        mGamenStack.push(23);
        logGamenStack();
        hideAllScreens();
        View screen = findViewById(R.id.screen_person_chart);
        screen.setVisibility(View.VISIBLE);
        float physical = 0, emotional = 0, intellectual = 0;
        float physicalNext = 0, emotionalNext = 0, intellectualNext = 0;

        GraphView graphview = screen.findViewById(R.id.graph_view);
        // mShowPosition is set by the row click just before this call, and the same value is
        // reused when the date dialog redraws this screen. It has to be a valid adapter position
        // at that time.
        PersonData p = mPersonAdapter.getPerson(mShowPosition);

        ImageView iv = screen.findViewById(R.id.iv_person_edit_image);
        // Category 1 is the default icon tinted with mIconColor, which must be a colour string
        // that Color.parseColor accepts, such as "#2196F3"; otherwise it throws
        // IllegalArgumentException. For category 2, if the file cannot be loaded, the view is left
        // empty.
        if(p.mIconCategory == PersonData.ICON_CATEGORY_DEFAULT) {
            iv.setImageResource(R.drawable.ic_person_white_24dp);
            iv.setColorFilter(Color.parseColor(p.mIconColor), android.graphics.PorterDuff.Mode.SRC_IN);
        } else {
            // For a photo icon, the bitmap is loaded from the app's files by its stored name.
            Bitmap bitmap = AppUtils.loadBitmap(this, p.mIconFilename);
            if(bitmap != null) {
                iv.clearColorFilter();
                iv.setImageBitmap(bitmap);
            } else {
                iv.setImageDrawable(null);
            }
        }

        TextView tv = screen.findViewById(R.id.tv_graph_personname);
        tv.setText(p.mName);
        // FORMAT_NUMERIC_DATE shows the birthday as a numeric date, whereas the diagnosis button
        // uses a written form.
        String strBirthday = DateUtils.formatDateTime(this, p.mBirthday.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_ALL);
        tv = screen.findViewById(R.id.tv_graph_birthday);
        tv.setText(strBirthday);

        Calendar diagnosis = Calendar.getInstance();

        // The chart uses the tapped person's birthday, while the window and axes follow
        // mDiagnosisDate exactly as in the single chart.
        diagnosis.setTime(p.mBirthday);
        graphview.setBirthday(diagnosis.getTimeInMillis());
        diagnosis.setTime(mDiagnosisDate);
        diagnosis.add(Calendar.DAY_OF_YEAR, -6);
        graphview.setXmin(diagnosis.getTimeInMillis());
        diagnosis.setTime(mDiagnosisDate);
        diagnosis.add(Calendar.DAY_OF_YEAR, 20);
        graphview.setXmax(diagnosis.getTimeInMillis());
        diagnosis.setTime(mDiagnosisDate);
        graphview.setXaxis(diagnosis.getTimeInMillis());
        graphview.setYmin(-1f);
        graphview.setYmax(1f);
        graphview.setYaxis(0f);
        graphview.setXscale(172800000L); // 2日(86400000×2)
        graphview.setYscale(0.2f);
        graphview.invalidate();

        diagnosis.setTime(mDiagnosisDate);
        physical		= graphview.computeSine(diagnosis.getTimeInMillis(), 23f);
        emotional		= graphview.computeSine(diagnosis.getTimeInMillis(), 28f);
        intellectual	= graphview.computeSine(diagnosis.getTimeInMillis(), 33f);
        diagnosis.add(Calendar.DAY_OF_YEAR, +1);
        physicalNext		= graphview.computeSine(diagnosis.getTimeInMillis(), 23f);
        emotionalNext	= graphview.computeSine(diagnosis.getTimeInMillis(), 28f);
        intellectualNext	= graphview.computeSine(diagnosis.getTimeInMillis(), 33f);

        Button btn = screen.findViewById(R.id.btn_diagnosis_date);
        diagnosis.setTime(mDiagnosisDate);
        btn.setText(DateUtils.formatDateTime (this, diagnosis.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL ));

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog pops entry 23 before calling back, and this method pushes it again,
                // so the tapped person and the history stay the same.
                showBirthdayDialog(new Callback() {
                    @Override
                    public void onComplete() {
                        showPersonChartScreen();
                    }
                });
            }

        });

        String htmltext;
        htmltext = "<html>"
                + "<head><meta http-equiv='content-type' content='text/html;charset=UTF-8'></head>"
                + "<body bgcolor=\"" + getString(R.string.agenda_moderate_bg) + "\" text=\"" + getString(R.string.agenda_moderate_text) + "\">"
                + "<p style=\"margin:0.3em 0px;\"><font color=\"#0000ff\">" + getString(R.string.gc_physical) + " " + String.format(Locale.US, "%.2f", physical) + "</font>" + "<br>"
                + getPhysicalText(physical, physicalNext) + "</p>"
                + "<p style=\"margin:0.3em 0px;\"><font color=\"#ff0000\">" + getString(R.string.gc_emotional) + " " + String.format(Locale.US, "%.2f", emotional) + "</font>" + "<br>"
                + getEmotionalText(emotional, emotionalNext) + "</p>"
                + "<font color=\"#00c000\">" + getString(R.string.gc_intellectual) + " " + String.format(Locale.US, "%.2f", intellectual) + "</font>" + "<br>"
                + getIntellectualText(intellectual, intellectualNext)
                + "</body>"
                + "</html>";

        WebView webview = screen.findViewById(R.id.web_biorhythm);
        webview.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);
    }

    public void showBirthdayDialog(Callback callback) {
        // This dialog pushes no history entry. The date changes only on OK, and a cancel or
        // outside tap leaves mDiagnosisDate as it was.
        logScreenEvent("g26_date", "g26_date", "screen");
        LogUtil.log("check1","goG26");
        View dlg = LayoutInflater.from(this).inflate(R.layout.dialog_dateselect, null);
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(dlg)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                })
                .show();
        Calendar cal = Calendar.getInstance();
        cal.setTime(mDiagnosisDate);
        DatePicker datePicker = dlg.findViewById(R.id.dateselect_datepicker);
        // The picker starts at the current diagnosis date. Its change listener does nothing,
        // because the chosen value is read from the picker when OK is pressed.
        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            }
        });
        Button btn;
        // OKボタンの設定
        btn = dlg.findViewById(R.id.button_ok);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePicker datePicker = dlg.findViewById(R.id.dateselect_datepicker);
                Calendar cal = Calendar.getInstance();
                // The new diagnosis date is the chosen day at 00:00:00 local time.
                cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 0, 0, 0);
                mDiagnosisDate = cal.getTime();
                alertDialog.dismiss();
                if (mGamenStack.size() >= 1) { // コールバック先の画面が再度積むため現在の履歴は捨てる
                    mGamenStack.pop();
                }
                // Example: with history 13|12|11, the pop leaves 12|11, and the callback's
                // showSingleChartScreen pushes 13 again, restoring 13|12|11.
                callback.onComplete();
            }
        });
    }

    /* === [Pair] =======================================  */

    public void showPairListScreen() {
        ((AdContainerLayout)findViewById(R.id.cl_ads_container)).setScreenId("g31_list");
        logScreenEvent("g31_list", "g31_list", "screen");
        LogUtil.log("check1","goG31");
        mCurrentGamen = 31;
        mGamenStack.push(31);
        logGamenStack();
        hideAllScreens();
        View screen = findViewById(R.id.screen_pair_list);
        screen.setVisibility(View.VISIBLE);
        // The pair rows are built for the diagnosis day and for the user's own birthday, so both
        // are handed over before the rows are rebound.
        mPairAdapter.setReferenceDate(mDiagnosisDate);
        mPairAdapter.setMyBirthday(mMyBirthday.getTimeInMillis());
        mPairAdapter.notifyDataSetChanged();
        Button btn;
        btn = screen.findViewById(R.id.btn_add);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // As in the person list, -1 marks a new entry, which openPersonEditor inserts at
                // position 0 of the pair adapter.
                mEditPosition = -1;
                showPairEditScreen();
            }

        });
        btn = screen.findViewById(R.id.btn_show_hide);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mShowDiagnosis = !mShowDiagnosis;
                if(mPairAdapter != null) {
                    mPairAdapter.setShowGraph(mShowDiagnosis);
                    mPairAdapter.notifyDataSetChanged();
                }
            }

        });
    }

    public void showPairEditScreen() {
        ((AdContainerLayout)findViewById(R.id.cl_ads_container)).setScreenId("g32_1_birth");
        logScreenEvent("g32_1_birth", "g32_1_birth", "screen");
        LogUtil.log("check1","goG32");
        mCurrentGamen = 32;
        mGamenStack.push(32);
        logGamenStack();
        hideAllScreens();
        // Passing the pair RecyclerView makes openPersonEditor take the PairListAdapter branch for
        // loading and saving.
        openPersonEditor(
                mPairRecycler,
                new Callback() {
                    @Override
                    public void onComplete() {
                        showPairListScreen();
                    }
                }
        );
    }

    public void showPairPersonChartScreen() {
        ((AdContainerLayout)findViewById(R.id.cl_ads_container)).setScreenId("g33_1_graph");
        logScreenEvent("g33_1_graph", "g33_1_graph", "screen");
        LogUtil.log("check1","goG33");
        mCurrentGamen = 33;
        mGamenStack.push(33);
        logGamenStack();
        hideAllScreens();
        View screen = findViewById(R.id.screen_pair_person_chart);
        screen.setVisibility(View.VISIBLE);
        float compatPhysical, compatEmotional, compatIntellectual;

        GraphView2 graphview = screen.findViewById(R.id.graph_view2);
        // The tapped row comes from the pair adapter at mShowPosition, set by the pair list's row
        // click.
        PersonData p = mPairAdapter.getPerson(mShowPosition);

        ImageView iv = screen.findViewById(R.id.iv_person_edit_image);
        if(p.mIconCategory == PersonData.ICON_CATEGORY_DEFAULT) {
            iv.setImageResource(R.drawable.ic_person_white_24dp);
            iv.setColorFilter(Color.parseColor(p.mIconColor), android.graphics.PorterDuff.Mode.SRC_IN);
        } else {
            Bitmap bitmap = AppUtils.loadBitmap(this, p.mIconFilename);
            if(bitmap != null) {
                iv.clearColorFilter();
                iv.setImageBitmap(bitmap);
            } else {
                iv.setImageDrawable(null);
            }
        }

        TextView tv = screen.findViewById(R.id.tv_graph_personname);
        tv.setText(p.mName);
        String strBirthday = DateUtils.formatDateTime(this, p.mBirthday.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_ALL);

        tv = screen.findViewById(R.id.tv_graph_birthday);
        tv.setText(strBirthday);
        Calendar diagnosis = Calendar.getInstance();

        diagnosis.setTime(p.mBirthday);
        // The user is passed as "my" and the tapped person as "your", so the percentages compare
        // the user with that person.
        graphview.setMyBirthday(mMyBirthday.getTimeInMillis());
        graphview.setYourBirthday(diagnosis.getTimeInMillis());
        diagnosis.setTime(mDiagnosisDate);
        diagnosis.add(Calendar.DAY_OF_YEAR, -6);
        graphview.setXmin(diagnosis.getTimeInMillis());
        diagnosis.setTime(mDiagnosisDate);
        diagnosis.add(Calendar.DAY_OF_YEAR, 20);
        graphview.setXmax(diagnosis.getTimeInMillis());
        diagnosis.setTime(mDiagnosisDate);
        graphview.setXaxis(diagnosis.getTimeInMillis());
        graphview.setYmin(-1f);
        graphview.setYmax(1f);
        graphview.setYaxis(0f);
        graphview.setXscale(172800000L); // 2日(86400000×2)
        graphview.setYscale(0.2f);
        graphview.invalidate();

        diagnosis.setTime(mDiagnosisDate);
        // These are the same three periods as on the single chart, each turned into a
        // compatibility percentage for the label and the text.
        compatPhysical		= graphview.phaseCosine(23f)   * 100f;
        compatEmotional		= graphview.phaseCosine(28f)  * 100f;
        compatIntellectual	= graphview.phaseCosine(33f) * 100f;

        Button btn = screen.findViewById(R.id.btn_diagnosis_date);
        diagnosis.setTime(mDiagnosisDate);
        btn.setText(DateUtils.formatDateTime (this, diagnosis.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL ));

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showBirthdayDialog(new Callback() {
                    @Override
                    public void onComplete() {
                        showPairPersonChartScreen();
                    }
                });
            }

        });

        String htmltext;
        htmltext = "<html>"
                + "<head><meta http-equiv='content-type' content='text/html;charset=UTF-8'></head>"
                + "<body bgcolor=\"" + getString(R.string.agenda_moderate_bg) + "\" text=\"" + getString(R.string.agenda_moderate_text) + "\">"
                + "<p style=\"margin:0.3em 0px;\"><font color=\"#0000ff\">" + getString(R.string.gc_physical_2) + " " + String.format(Locale.US, "%.2f%% %s", compatPhysical, getPhaseLabel(compatPhysical)) + "</font><br>"
                + "</p>"
                + "<p style=\"margin:0.3em 0px;\"><font color=\"#ff0000\">" + getString(R.string.gc_emotional_2) + " " + String.format(Locale.US, "%.2f%% %s", compatEmotional, getPhaseLabel(compatEmotional)) + "</font><br>"
                + "</p>"
                + "<p style=\"margin:0.3em 0px;\"><font color=\"#008000\">" + getString(R.string.gc_intellectual_2) + " " + String.format(Locale.US, "%.2f%% %s", compatIntellectual, getPhaseLabel(compatIntellectual)) + "</font><br>"
                + "</p>" + getString(R.string.text_graph_description_2)
                + "</body>"
                + "</html>";

        WebView webview = screen.findViewById(R.id.web_biorhythm);
        webview.loadUrl("about:blank");
        webview.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);
    }

    public void showPairBirthdayPickScreen() {
        ((AdContainerLayout)findViewById(R.id.cl_ads_container)).setScreenId("g34_1_birth");
        logScreenEvent("g34_1_birth", "g34_1_birth", "screen");
        LogUtil.log("check1","goG34");
        mCurrentGamen = 34;
        mGamenStack.push(34);
        logGamenStack();
        // Reuses the single-birthday picker for the user's own date, with 34 on the stack, and
        // then goes to the pair list. With no saved people, the editor opens on top, giving
        // 32|31|34|11.
        showBirthdayPickerScreen(new Callback() {
            @Override
            public void onComplete() {
                showPairListScreen();
                if (mPersonDataList.size() == 0) { // ないなら強制的に追加画面へ
                    mEditPosition = -1;
                    showPairEditScreen();
                }
            }
        });
    }

    /* === [Generic Screen] ======================================= */

    public void initMobileAds() {
        // The result of isConsentRequired picks the ad network, and the choice is stored in the
        // inherited storage object before either SDK starts.
        if(isConsentRequired()) {
            storage.AdCompany = Storage.ADCOMPANY_ADMOB; // AdMob
        } else {
            storage.AdCompany = Storage.ADCOMPANY_UNITYADS; // UnityAds
        }
        if(storage.AdCompany == Storage.ADCOMPANY_ADMOB) {
            // The AdMob banner is requested only after initialization completes, at a size that
            // AppUtils.getScreenInfo computes for this activity.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    AdSize adSize = AppUtils.getScreenInfo(MainActivity.this);
                    showAdMobBanner(MainActivity.this, getResources().getString(R.string.adUnitId), adSize);
                }
            });
        } else {
            // The third argument is Unity Ads' test-mode flag, here off. The banner appears only
            // in the completion callback, and initialization failure shows nothing.
            UnityAds.initialize(getApplicationContext(), getString(R.string.unityads_gameId), false, new IUnityAdsInitializationListener() {
                @Override
                public void onInitializationComplete() {
                    MetaData gdprMetaData = new MetaData(MainActivity.this);
                    // Sets the gdpr.consent metadata to true and commits it before the banner is
                    // requested.
                    gdprMetaData.set("gdpr.consent", true);
                    gdprMetaData.commit();
                    showUnityBanner(getString(R.string.unityads_bannerId));
                }

                @Override
                public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String s) {
                }
            });
        }
    }

    public boolean isConsentRequired() {
        // When the locale's country is RU, this returns false before any stored consent is read,
        // which leads to Unity Ads.
        if("RU".equals(AppUtils.getLocale(this).getCountry())) return false;

        if(Build.VERSION.SDK_INT >= 26) {
            // Reads the default shared preferences file, where a consent platform following the
            // IAB TCF stores the IABTCF_TCString key.
            SharedPreferences sharedPrefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
            String tcString = sharedPrefs.getString("IABTCF_TCString", "");

            if ("".equals(tcString)) { // まだユーザーの同意が保存されていない場合は同意が必要とみなす
                return true;
            }
            TCString consent = TCString.decode(tcString);
            LogUtil.debugLog("getVersion:" + consent.getVersion());
            LogUtil.debugLog("isServiceSpecific:" + consent.isServiceSpecific());
            LogUtil.debugLog("getPurposesConsent:" + consent.getPurposesConsent());
            LogUtil.debugLog("contains 1,2,7,9,10:" + consent.getPurposesConsent().containsAll(1, 2, 7, 9, 10));
            // Returns true only when purposes 1, 2, 7, 9 and 10 all have consent. In that case
            // initMobileAds picks AdMob, otherwise Unity Ads.
            return consent.getPurposesConsent().containsAll(1, 2, 7, 9, 10);
        } else {
            // Below API level 26, no stored string is read and the result is true, which selects
            // AdMob.
            return true;
        }
    }

    public boolean shouldShowRatingPrompt() {

        boolean showPrompt = false;

        SharedPreferences sp = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        // Nothing is counted after the user has rated, or within 35 seconds of this launch's
        // StartTime. A missing StartTime defaults to now, giving 0 seconds, so the gate stays
        // closed.
        if(!sp.getBoolean("ratedUs", false) && AppUtils.secondsBetween(sp.getLong("StartTime", (new Date()).getTime()), (new Date()).getTime()) >= 35) {
            int validExecuteTimes = sp.getInt("validExecuteTimes", 0);
            int validExecuteTimesFromOpenDialog = sp.getInt("validExecuteTimesFromOpenDialog", 0);
            // Each qualifying call counts one run, both in the total and in the count since the
            // last prompt.
            ++validExecuteTimes;
            ++validExecuteTimesFromOpenDialog;
            int openDialogsTimes = sp.getInt("openDialogsTimes", 0);

            // The first prompt comes on the fifth qualifying run. The second and third each come
            // five runs after the previous prompt. Once openDialogsTimes reaches 3, no branch
            // matches and no further prompt is shown.
            if (openDialogsTimes == 0 && validExecuteTimes >= 5) {
                showPrompt = true;
                openDialogsTimes++;
            } else if (openDialogsTimes == 1 && validExecuteTimesFromOpenDialog >= 5) {
                showPrompt = true;
                openDialogsTimes++;
            } else if (openDialogsTimes == 2 && validExecuteTimesFromOpenDialog >= 5) {
                showPrompt = true;
                openDialogsTimes++;
            }

            SharedPreferences.Editor e = sp.edit();

            // Only a shown prompt resets the count since the last prompt. Example: at run 5 both
            // counts are 5, a prompt shows, and this count restarts at 0 while the total
            // continues.
            if (showPrompt) {
                validExecuteTimesFromOpenDialog = 0;
            }

            e.putInt("validExecuteTimes", validExecuteTimes);
            e.putInt("validExecuteTimesFromOpenDialog", validExecuteTimesFromOpenDialog);
            e.putInt("openDialogsTimes", openDialogsTimes);

            LogUtil.debugLog("validExecuteTimes" +  validExecuteTimes);
            LogUtil.debugLog("validExecuteTimesFromOpenDialog" +  validExecuteTimesFromOpenDialog);
            LogUtil.debugLog("openDialogsTimes" +  openDialogsTimes);

            // apply writes the counters asynchronously; the result is returned without waiting for
            // the write.
            e.apply();
        }

        return showPrompt;
    }

    public void checkConsentStatus() {
        // UMP
        int consentStatus = consentInfo.getConsentStatus();
        LogUtil.debugLog("consentStatus " + consentStatus);
        // Statuses 0, 1 and 3 start ads at once. Status 2 shows a form if one is available. A form
        // that fails to load, or no available form, still starts ads.
        switch (consentStatus) {
            case 1: // NOT_REQUIRED
            case 3: // OBTAINED
            case 0: // UNKNOWN
                initMobileAds();
                break;
            case 2: // REQUIRED
                if(consentInfo.isConsentFormAvailable()) {
                    UserMessagingPlatform.loadConsentForm(this,
                            new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                                @Override
                                public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                                    consentForm.show(MainActivity.this,
                                            new ConsentForm.OnConsentFormDismissedListener() {
                                                @Override
                                                public void onConsentFormDismissed(FormError formError) {
                                                    if (formError != null) {
                                                        LogUtil.debugLog("onConsentFormDismissed " + formError.getMessage());
                                                    }
                                                    // After dismissal the status is read again. If it is
                                                    // still 2 and a form is available, the form is
                                                    // loaded and shown again until the status changes.
                                                    checkConsentStatus();
                                                }
                                            });
                                }
                            },
                            new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                                @Override
                                public void onConsentFormLoadFailure(FormError formError) {
                                    LogUtil.debugLog("onConsentFormLoadFailure " + formError.getMessage());
                                    initMobileAds();
                                }
                            });
                } else {
                    initMobileAds();
                }
                break;
        }
    }

    protected Bitmap decodeSampledBitmap(Uri uri)
    {
        InputStream is = null;
        InputStream is2 = null;
        Bitmap bitmap = null;
        try {
            is = getContentResolver().openInputStream(uri);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only the width and height are read and no pixels are
            // allocated. Because this pass consumes the stream, a second stream is opened for the
            // real decode.
            BitmapFactory.decodeStream(is, null, options);
            int bw = options.outWidth;
            int bh = options.outHeight;
            // AppUtils.getScaleFactor compares the source size with the 400 by 400 target. A
            // result of zero leaves the bitmap null.
            float scaleSx = AppUtils.getScaleFactor(new Size(bw, bh), new Size(400, 400));
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = false;
            is2 = getContentResolver().openInputStream(uri);
            // 縮小率の計算
            if (scaleSx != 0.0f) {
                if(scaleSx <= 1) {
                    int intitialScale = 1;
                    // Finds the largest power of two s with 1/s still at or above scaleSx, which
                    // keeps the sampled image at least target size. Example: scaleSx 0.1 steps
                    // through 2 and 4 to 8, since 1/16 is below 0.1.
                    while ( 1.0f / (intitialScale*2) > scaleSx ) {
                        intitialScale *= 2;
                    }
                    opt.inSampleSize = intitialScale;
                    bitmap = BitmapFactory.decodeStream(is2, null, opt);
                    // Sampling only reduces by powers of two, so the result is resized again by
                    // AppUtils.scaleBitmap toward 400 by 400.
                    bitmap = AppUtils.scaleBitmap(bitmap, new Size(400, 400));
                } else {
                    // A scale factor above 1 decodes at full size. No enlargement happens here.
                    bitmap = BitmapFactory.decodeStream(is2, null, opt);
                }
            }
        } catch (FileNotFoundException e) {
            // An unopenable uri shows an error dialog and returns null, so handlePickedPhoto
            // leaves the icon alone.
            e.printStackTrace();
            (new AlertDialog.Builder(this)).setPositiveButton(R.string.watermark_name, null)
                    .setMessage(R.string.message_error_intent_null)
                    .show();
        } catch (OutOfMemoryError e)
        {
            // OutOfMemoryError during decoding is caught, reported in a dialog, and also yields
            // null.
            e.printStackTrace();
            (new AlertDialog.Builder(this)).setPositiveButton(R.string.watermark_name, null)
                    .setMessage(R.string.message_error_save_oom)
                    .show();
        } finally {
            // Both streams are closed in finally, whichever path was taken. Close errors are
            // ignored.
            try{
                if (is != null) {
                    is.close();
                }
            }catch (IOException e){
            }
            try{
                if (is2 != null) {
                    is2.close();
                }
            }catch (IOException e){
            }
        }
        return bitmap;
    }

    public void hideAllScreens() {
        // Screen methods depend on this call to leave only their own view visible, so a screen
        // view added to the layout needs a line here as well.
        findViewById(R.id.screen_main_menu). setVisibility(View.GONE);
        findViewById(R.id.screen_single_birthday). setVisibility(View.GONE);
        findViewById(R.id.screen_single_chart). setVisibility(View.GONE);
        findViewById(R.id.screen_pair_birthday). setVisibility(View.GONE);
        findViewById(R.id.screen_pair_chart).setVisibility(View.GONE);
        findViewById(R.id.screen_person_list).setVisibility(View.GONE);
        findViewById(R.id.screen_person_edit).setVisibility(View.GONE);
        findViewById(R.id.screen_person_chart).setVisibility(View.GONE);
        findViewById(R.id.screen_pair_list).setVisibility(View.GONE);
        findViewById(R.id.screen_pair_person_chart).setVisibility(View.GONE);
    }

    public void showBirthdayPickerScreen(Callback callback){
        // Pushes no history and logs nothing; showSingleBirthdayScreen and
        // showPairBirthdayPickScreen do both before calling it. The set button's listener is
        // replaced on each call, so only the latest callback runs.
        hideAllScreens();
        View screen = findViewById(R.id.screen_single_birthday);
        screen.setVisibility(View.VISIBLE);
        Button btn = screen.findViewById(R.id.btn_set_birth);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                callback.onComplete();
            }

        });
        DatePicker datePicker = screen.findViewById(R.id.dp_my_birth);
        // Like the pair birthday screen, picker changes go straight into mMyBirthday, and the
        // button only triggers the callback.
        datePicker.init(mMyBirthday.get(Calendar.YEAR), mMyBirthday.get(Calendar.MONTH), mMyBirthday.get(Calendar.DATE), new DatePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mMyBirthday.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
            }
        });
    }

    public void showExitDialog(){
        // Shown on back at the menu when the rating prompt is due. "Rate now" calls rateApp and
        // only closes the dialog; the close button also finishes the activity.
        View dlg = LayoutInflater.from(this).inflate(R.layout.dialog_exit, null);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dlg)
                .show();
        Button button = dlg.findViewById(R.id.button_ratenow);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.debugLog("alertDialog onClick");
                rateApp();
                dialog.dismiss();
            }
        });
        ImageButton btn_close = dlg.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
    }

    /* === [Inherited methods] ================================== */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Start time for the timing lines logged during onCreate, converted from nanoseconds to
        // milliseconds.
        long startTime = System.nanoTime();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Marks the request as not coming from a user under the age of consent.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();

        consentInfo = UserMessagingPlatform.getConsentInformation(this);
        // The request runs asynchronously. Ads start only through checkConsentStatus on success;
        // on failure only a log line is written and no ad SDK is initialized in this run.
        consentInfo.requestConsentInfoUpdate(
                this,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        int consentStatus = consentInfo.getConsentStatus();
                        LogUtil.debugLog("consentStatus " + consentStatus);
                        checkConsentStatus();
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        LogUtil.debugLog("onConsentInfoUpdateFailure " + formError.getMessage());
                    }
                });

        // Obtain the FirebaseAnalytics instance.
        HandlerThread bgThread = new HandlerThread("Firebase");
        bgThread.start();
        Handler bgHandler = new Handler(bgThread.getLooper());
        Runnable bgTask = new Runnable() {
            @Override
            public void run() {
                analytics = FirebaseAnalytics.getInstance(MainActivity.this);
                Locale locale = AppUtils.getLocale(MainActivity.this);
                String country = locale.getCountry();
                String language = locale.getLanguage();

                analytics.setUserProperty("country", country);
                analytics.setUserProperty("language", language);
            }
        };
        bgHandler.post(bgTask);
        bgThread.quitSafely();
        LogUtil.debugLog("time 0 –>" + (System.nanoTime() - startTime)/(1000L*1000L) + " ms");

        SharedPreferences sp = getSharedPreferences("DataSave", Context.MODE_PRIVATE);

        AdContainerLayout adContainerLayout = findViewById(R.id.cl_ads_container);
        // 最後にタッチした日付をセットします
        adContainerLayout.setAdTouchLastDate(sp.getString("adTouchLastDate", "20180101"));
        adContainerLayout.setTouchNum(sp.getInt("adTouchNum", 0));
        adContainerLayout.setThreshold(6);
        SharedPreferences.Editor e= sp.edit();
        // StartTime marks this launch. shouldShowRatingPrompt counts a run only once 35 seconds
        // have passed since this value.
        e.putLong("StartTime",(new Date()).getTime());
        e.apply();

        LogUtil.debugLog("time 1 –>" + (System.nanoTime() - startTime)/(1000L*1000L) + " ms");

        // 以前に保存したデータを取り出します
        String personListStr = sp.getString("mPersonDataList","");
        // On the first launch the stored string is empty. Gson returns null for empty input, so
        // the null check below supplies an empty list.
        mPersonDataList = mGson.fromJson(personListStr, new TypeToken<ArrayList<PersonData>>(){}.getType());
        if (mPersonDataList == null) {
            mPersonDataList = new ArrayList<>();
        }
        LogUtil.debugLog("time 2 –>" + (System.nanoTime() - startTime)/(1000L*1000L) + " ms");

        mShowDiagnosis = sp.getBoolean("mShowDiagnosis", false);

        Calendar c = Calendar.getInstance();
        // Diagnosis starts as today's midnight. Milliseconds are not cleared and stay as they
        // were.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0, 0);
        mDiagnosisDate = c.getTime();

        /* ===== イメージデータ整理 =========================== */
        if (savedInstanceState == null) {
            // Runs only on a fresh start, not after a restore. Any file in the files directory
            // whose name matches no person's mIconFilename is deleted, so nothing else may be kept
            // there, and every saved person needs a non-null mIconFilename for equals to be
            // called.
            File file = new File(getFilesDir().getPath());
            String[] listLocal = file.list();
            boolean flagManaged;
            for(String f : listLocal) {
                flagManaged = false;
                for(PersonData pd : mPersonDataList) {
                    if (pd.mIconFilename.equals(f)) {
                        flagManaged = true;
                    }
                }
                if(flagManaged == false) {
                    LogUtil.debugLog(f + " is not managed");
                    deleteFile(f);
                } else {
                    LogUtil.debugLog(f + " is managed");
                }
            }
        }

        /* === Person ===== */

        View screen =  findViewById(R.id.screen_person_list);
        // The list screen is made visible while its RecyclerView is set up. showMainMenu or the
        // restored screen hides it again through hideAllScreens.
        screen.setVisibility(View.VISIBLE);
        mPersonRecycler = screen.findViewById(R.id.rv_person_list);
        // use a linear layout manager
        mPersonLayoutManager = new LinearLayoutManager(this);
        mPersonRecycler.setLayoutManager(mPersonLayoutManager);
        // The anonymous subclass connects row events to navigation: the action control opens the
        // editor for that position, and a row tap opens the person's chart.
        mPersonAdapter = new PersonListAdapter(this, mPersonDataList, mShowDiagnosis) {
            @Override
            protected void onActionClick(int position) {
                super.onActionClick(position);
                mEditPosition = position;
                showPersonEditScreen();
            }
            @Override
            protected void onItemClick(int position) {
                super.onItemClick(position);
                mShowPosition = position;
                showPersonChartScreen();
            }
        };
        mPersonRecycler.setAdapter(mPersonAdapter);
        // add item divider
        mPersonItemDecoration = new DividerItemDecoration(mPersonRecycler.getContext(),
                new LinearLayoutManager(this).getOrientation());
        mPersonRecycler.addItemDecoration(mPersonItemDecoration);
        // add Drag And Swipe and reOrder
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.DOWN | ItemTouchHelper.UP,
                ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT
        ) {
            @Override //true if moved, false otherwise
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // 移動したときの処理
                // ビューホルダの種類が違う場合はドロップさせない（move させない）
                if (viewHolder.getItemViewType() != target.getItemViewType()) {
                    return false;
                } else { // ビューホルダの種類が同じ場合のみドロップさせる（move させる）
                    PersonListAdapter adapter = (PersonListAdapter)mPersonRecycler.getAdapter();
                    int fromPosition = viewHolder.getAdapterPosition();
                    int toPosition = target.getAdapterPosition();
                    // Adapter positions are read at drop time and passed to movePerson, which
                    // reorders the list; returning true tells ItemTouchHelper that the move
                    // happened.
                    adapter.movePerson(fromPosition, toPosition);
                    return true;
                }
            }
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // スワイプしたときの処理
                final int position = viewHolder.getAdapterPosition();
                PersonListAdapter adapter = (PersonListAdapter) mPersonRecycler.getAdapter();
                final PersonData cacheData = adapter.getPerson(position);
                adapter.removePerson(position);

                final Snackbar snackbar = Snackbar.make(mPersonRecycler, getString(R.string.message_item_deleted), Snackbar.LENGTH_LONG);
                snackbar.setAction(getString(R.string.undo), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPersonAdapter.insertPerson(position, cacheData);
                    }
                });
                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.show();
            }
        };
        ItemTouchHelper itemRecyclerTouchHelper = new ItemTouchHelper(callback);
        itemRecyclerTouchHelper.attachToRecyclerView(mPersonRecycler);

        LogUtil.debugLog("time 3 –>" + (System.nanoTime() - startTime)/(1000L*1000L) + " ms");

        /* === Pair ===== */

        screen = findViewById(R.id.screen_pair_list);
        screen.setVisibility(View.VISIBLE);
        // This id is searched inside the pair screen's view, so it finds the pair screen's own
        // RecyclerView, not the person list's.
        mPairRecycler = screen.findViewById(R.id.rv_person_list);
        // use a linear layout manager
        mPairLayoutManager = new LinearLayoutManager(this);
        mPairRecycler.setLayoutManager(mPairLayoutManager);
        // Built from the same mPersonDataList as the person adapter, so both lists start from the
        // same people.
        mPairAdapter = new PairListAdapter(this, mPersonDataList, mShowDiagnosis){
            @Override
            protected void onActionClick(int position) {
                super.onActionClick(position);
                mEditPosition = position;
                showPairEditScreen();
            }
            @Override
            protected void onItemClick(int position) {
                super.onItemClick(position);
                mShowPosition = position;
                showPairPersonChartScreen();
            }
        };
        mPairRecycler.setAdapter(mPairAdapter);
        // add item divider
        mPairItemDecoration = new DividerItemDecoration(mPairRecycler.getContext(),
                new LinearLayoutManager(this).getOrientation());

        mPairRecycler.addItemDecoration(mPairItemDecoration);
        // add Drag And Swipe and reOrder
        callback = new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.DOWN | ItemTouchHelper.UP,
                ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT
        ) {
            @Override //true if moved, false otherwise
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // 移動したときの処理
                // ビューホルダの種類が違う場合はドロップさせない（move させない）
                if (viewHolder.getItemViewType() != target.getItemViewType()) {
                    return false;
                } else { // ビューホルダの種類が同じ場合のみドロップさせる（move させる）
                    PairListAdapter adapter = (PairListAdapter)mPairRecycler.getAdapter();
                    int fromPosition = viewHolder.getAdapterPosition();
                    int toPosition = target.getAdapterPosition();
                    adapter.movePerson(fromPosition, toPosition);
                    return true;
                }
            }
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // スワイプしたときの処理
                final int position = viewHolder.getAdapterPosition();
                PairListAdapter adapter = (PairListAdapter) mPairRecycler.getAdapter();
                final PersonData cacheData = adapter.getPerson(position);
                adapter.removePerson(position);

                Snackbar snackbar = Snackbar.make(mPairRecycler, getString(R.string.message_item_deleted), Snackbar.LENGTH_LONG);
                snackbar.setAction(getString(R.string.undo), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPairAdapter.insertPerson(position, cacheData);
                    }
                });
                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.show();
            }
        };
        itemRecyclerTouchHelper = new ItemTouchHelper(callback);
        itemRecyclerTouchHelper.attachToRecyclerView(mPairRecycler);

        // Defaults to the first day of 2000 at midnight. A birthday saved under mybirthdayCalendar
        // replaces it.
        mMyBirthday = Calendar.getInstance();
        mMyBirthday.set(2000, 0, 1, 0, 0, 0);
        mMyBirthday.setTimeInMillis(sp.getLong("mybirthdayCalendar", mMyBirthday.getTimeInMillis()));
        mYourBirthday =Calendar.getInstance();
        mYourBirthday.set(2000, 0, 1, 0, 0, 0);
        mYourBirthday.setTimeInMillis(sp.getLong("yourbirthdayCalendar", mYourBirthday.getTimeInMillis()));

        // After a restore, onRestoreInstanceState decides which screen to show, so the menu is
        // shown only on a fresh start.
        if (savedInstanceState == null) {
            showMainMenu();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // At the menu, back shows the exit dialog instead when the rating prompt is due, and the
        // key stops there. With fewer than two history entries, the key goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mCurrentGamen == 11) { // バックボタンによる終了
                if (shouldShowRatingPrompt()) {
                    showExitDialog();
                    return true;
                }
            }
            // Example: with 13|12|11, the first pop drops 13, the second takes 12, and
            // showSingleBirthdayScreen pushes it back, leaving 12|11. A history of one entry falls
            // through to the default back handling.
            if (mGamenStack.size() >= 2) {
                mGamenStack.pop();

                int moveTo = mGamenStack.pop();
                switch (moveTo) {
                    case 11:
                        showMainMenu();
                        break;
                    case 12:
                        showSingleBirthdayScreen();
                        break;
                    case 13:
                        showSingleChartScreen();
                        break;
                    case 14:
                        showPairBirthdayScreen();
                        break;
                    case 15:
                        showPairChartScreen();
                        break;
                    case 21:
                        showPersonListScreen();
                        break;
                    case 22:
                        showPersonEditScreen();
                        break;
                    case 23:
                        showPersonChartScreen();
                        break;
                    case 25:
                        showIconPicker();
                        showPairListScreen();
                        break;
                    case 31:
                        showPairListScreen();
                        break;
                    case 32:
                        showPairEditScreen();
                        break;
                    case 33:
                        showPairPersonChartScreen();
                        break;
                    case 34:
                        showPairBirthdayPickScreen();
                        break;
                    default:
                        // An unknown number is popped like the others but not re-shown, and the
                        // key goes to the default handling.
                        return super.onKeyDown(keyCode, event);
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        LogUtil.debugLog("onPause");
        super.onPause();
        SharedPreferences sp = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        // Saves the list as the person adapter holds it, including reorders, swipes and edits,
        // plus the graph toggle and both birthdays. These are the values that onCreate reads back.
        ArrayList<PersonData> personDataList = mPersonAdapter.getPersonList();
        LogUtil.debugLog("mGson.toJson(personDataList) " + mGson.toJson(personDataList, new TypeToken<ArrayList<PersonData>>(){}.getType()));
        if (personDataList != null) {
            e.putString("mPersonDataList", mGson.toJson(personDataList, new TypeToken<ArrayList<PersonData>>(){}.getType()));
        }
        e.putBoolean("mShowDiagnosis", mShowDiagnosis);
        e.putLong("mybirthdayCalendar", mMyBirthday.getTimeInMillis());
        e.putLong("yourbirthdayCalendar", mYourBirthday.getTimeInMillis());

        e.apply();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        LogUtil.debugLog("onRestoreInstanceState");
        // Restore UI state from the savedInstanceState.
        mCurrentGamen = savedInstanceState.getInt("mCurrentGamen");
        mEditPosition = savedInstanceState.getInt("mEditPosition");
        mShowPosition = savedInstanceState.getInt("mShowPosition");
        String personDataWorkJson = savedInstanceState.getString("mPersonDataWork");
        if(personDataWorkJson != null) {
            mPersonDataWork = mGson.fromJson(
                    personDataWorkJson,
                    PersonData.class);
        } else {
            mPersonDataWork = null;
        }
        mPersonDataWork_mIconCategory = savedInstanceState.getInt("mPersonDataWork_mIconCategory");
        mPersonDataWork_mIconColor = savedInstanceState.getString("mPersonDataWork_mIconColor");
        mPersonDataWork_mIconFilename = savedInstanceState.getString("mPersonDataWork_mIconFilename");
        String diagnosisDate = savedInstanceState.getString("mDiagnosisDate");
        if(diagnosisDate != null) {
            mDiagnosisDate = mGson.fromJson(
                    diagnosisDate,
                    Date.class);
        } else {
            mPersonDataWork = null;
        }

        super.onRestoreInstanceState(savedInstanceState);
        String stackString = savedInstanceState.getString("mGamenStack");
        if(stackString != null) {
            // Gson writes the deque head first and rebuilds a collection by appending, so the
            // current screen stays at the head after the round trip.
            mGamenStack = mGson.fromJson(stackString, new TypeToken<Deque<Integer>>() {}.getType());
            if(mGamenStack == null) {
                mGamenStack = new ArrayDeque<>();
            }
        } else {
            mGamenStack = new ArrayDeque<>();
        }
        logGamenStack();
        // Drops the current screen's entry because the show call below pushes it again. The saved
        // history has to hold at least that entry, because ArrayDeque.pop throws
        // NoSuchElementException when empty.
        mGamenStack.pop();
        switch (mCurrentGamen) {
            case 11:
                showMainMenu();
                break;
            case 12:
                showSingleBirthdayScreen();
                break;
            case 13:
                showSingleChartScreen();
                break;
            case 14:
                showPairBirthdayScreen();
                break;
            case 15:
                showPairChartScreen();
                break;
            case 21:
                showPersonListScreen();
                break;
            case 22:
                showPersonEditScreen();
                break;
            case 23:
                showPersonChartScreen();
                break;
            case 31:
                showPairListScreen();
                break;
            case 32:
                showPairEditScreen();
                break;
            case 33:
                showPairPersonChartScreen();
                break;
            case 25:
                // The icon picker sits above its editor. Example: 25|22|21|11 becomes 22|21|11,
                // then 21|11 after this pop, then showPersonEditScreen gives 22|21|11 and
                // showIconPicker gives 25|22|21|11 again.
                int prevID = mGamenStack.pop();
                switch (prevID) {
                    case 22:
                        showPersonEditScreen();
                        break;
                    case 32:
                        showPairEditScreen();
                        break;
                }
                showIconPicker();
                break;
            case 34:
                showPairBirthdayPickScreen();
                break;
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogUtil.debugLog("onSaveInstanceState");
        // Non-primitive state is stored as JSON strings made with mGson and read back in
        // onRestoreInstanceState. A null mPersonDataWork is written as "null" and comes back as
        // null.
        outState.putInt("mCurrentGamen",mCurrentGamen);
        outState.putInt("mEditPosition",mEditPosition);
        outState.putInt("mShowPosition",mShowPosition);

        outState.putString("mGamenStack", mGson.toJson(mGamenStack, new TypeToken<Deque<Integer>>() {}.getType()));
        outState.putString("mPersonDataWork", mGson.toJson(mPersonDataWork, new TypeToken<PersonData>() {}.getType()));
        outState.putInt("mPersonDataWork_mIconCategory", mPersonDataWork_mIconCategory);
        outState.putString("mPersonDataWork_mIconColor",mPersonDataWork_mIconColor);
        outState.putString("mPersonDataWork_mIconFilename", mPersonDataWork_mIconFilename);
        outState.putString("mDiagnosisDate", mGson.toJson(mDiagnosisDate, new TypeToken<Date>() {}.getType()));
        super.onSaveInstanceState(outState);
    }

    public void openPersonEditor(RecyclerView rv, Callback callback) {
        View screen = findViewById(R.id.screen_person_edit);
        screen.setVisibility(View.VISIBLE);
        // Position -1 means a new person: a fresh PersonData is edited and inserted on OK. Any
        // other value loads that row from whichever adapter the RecyclerView holds.
        if (mEditPosition == -1) {
            mPersonDataWork = new PersonData();
        } else {
            if (rv.getAdapter() instanceof PersonListAdapter) {
                mPersonDataWork = ((PersonListAdapter)rv.getAdapter()).getPerson(mEditPosition);
            } else {
                mPersonDataWork = ((PairListAdapter)rv.getAdapter()).getPerson(mEditPosition);
            }
        }
        // The icon fields are copied into the staging fields. The icon picker and photo picker
        // change only those fields until OK copies them back.
        mPersonDataWork_mIconCategory = mPersonDataWork.mIconCategory;
        mPersonDataWork_mIconColor    = mPersonDataWork.mIconColor;
        mPersonDataWork_mIconFilename = mPersonDataWork.mIconFilename;
        final ImageButton imgBtn = screen.findViewById(R.id.iv_person_edit_image);
        if(mPersonDataWork_mIconCategory == PersonData.ICON_CATEGORY_DEFAULT) {
            imgBtn.setImageResource(R.drawable.ic_person_white_24dp);
            imgBtn.setColorFilter(Color.parseColor(mPersonDataWork_mIconColor), android.graphics.PorterDuff.Mode.SRC_IN);
        } else {
            // 画像を設定
            Bitmap bitmap = AppUtils.loadBitmap(this, mPersonDataWork_mIconFilename);
            if(bitmap != null) {
                imgBtn.clearColorFilter();
                imgBtn.setImageBitmap(bitmap);
            } else {
                imgBtn.setImageDrawable(null);
            }
        }
        // 名前を設定
        EditText editName = screen.findViewById(R.id.et_person_edit_name);
        editName.setText(mPersonDataWork.mName);
        // 生年月日を設定
        DatePicker datePicker = screen.findViewById(R.id.dp_person_edit_date);
        Calendar tmpDate2 = Calendar.getInstance();
        tmpDate2.setTime(mPersonDataWork.mBirthday);
        // The picker's change listener does nothing; the birthday is read from the picker only
        // when OK is pressed.
        datePicker.init(tmpDate2.get(Calendar.YEAR), tmpDate2.get(Calendar.MONTH), tmpDate2.get(Calendar.DATE), new DatePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            }
        });
        // アイコンの選択リスナを追加
        imgBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The icon button opens showIconPicker, which pushes 25 and restores the editor
                // entry when it closes.
                showIconPicker();
            }

        });
        // 確定リスナを追加
        Button btn = screen.findViewById(R.id.button_ok);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 名前を変更
                EditText editName = screen.findViewById(R.id.et_person_edit_name);
                // On OK, the name field, the picker date as midnight, and the staged icon fields
                // are written into the working person before it is saved to the adapter.
                mPersonDataWork.mName = editName.getText().toString();
                // 生年月日を変更
                DatePicker datePicker = screen.findViewById(R.id.dp_person_edit_date);
                Calendar cal = Calendar.getInstance();
                cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 0, 0, 0);
                mPersonDataWork.mBirthday = cal.getTime();
                mPersonDataWork.mIconCategory = mPersonDataWork_mIconCategory; // 1:デフォルトのイメージ、2:写真を選択した場合
                mPersonDataWork.mIconColor    = mPersonDataWork_mIconColor;
                mPersonDataWork.mIconFilename = mPersonDataWork_mIconFilename;
                // 確定
                if (rv.getAdapter() instanceof PersonListAdapter) {
                    PersonListAdapter adapter = (PersonListAdapter) rv.getAdapter();
                    if (mEditPosition == -1) {
                        // New people go to position 0, and the list is scrolled to the top below
                        // so the new row is in view.
                        adapter.insertPerson(0, mPersonDataWork);
                    } else {
                        adapter.updatePerson(mEditPosition, mPersonDataWork);
                    }
                } else {
                    PairListAdapter adapter = (PairListAdapter) rv.getAdapter();
                    if (mEditPosition == -1) {
                        adapter.insertPerson(0, mPersonDataWork);
                    } else {
                        adapter.updatePerson(mEditPosition, mPersonDataWork);
                    }
                }
                if (mGamenStack.size() >= 2) { // 編集画面とその前の画面の履歴を捨てる(コールバック先で積み直す)
                    mGamenStack.pop();
                    mGamenStack.pop();
                }
                rv.getLayoutManager().scrollToPosition(0);
                // Example: editing from 22|21|11 pops two entries, leaving 11, and the callback's
                // showPersonListScreen pushes 21 again, giving 21|11.
                callback.onComplete();
            }

        });
    }

    public void showIconPicker() {
        logScreenEvent("g25_color", "g25_color", "screen");
        LogUtil.log("check1","changeIcon");
        mCurrentGamen = 25;
        // The dialog gets its own history entry, 25, so a state restore can reopen it above its
        // editor.
        mGamenStack.push(mCurrentGamen);
        logGamenStack();
        final ImageButton iv = findViewById(R.id.screen_person_edit).findViewById(R.id.iv_person_edit_image);
        View dlg = LayoutInflater.from(this).inflate(R.layout.dialog_pick_icon, null);
        View l_sel      = dlg.findViewById(R.id.linearlayout_selected_icon);
        View b_image    = dlg.findViewById(R.id.btn_pick_icon_image);
        View b_noimage  = dlg.findViewById(R.id.btn_pick_noimage);
        // A default icon shows the colour choices and the photo button. A photo icon hides the
        // colour row and offers the no-image button instead.
        if(mPersonDataWork_mIconCategory == PersonData.ICON_CATEGORY_DEFAULT) {
            l_sel.setVisibility(View.VISIBLE);
            b_image.setVisibility(View.VISIBLE);
            b_noimage.setVisibility(View.GONE);
        } else {
            l_sel.setVisibility(View.GONE);
            b_image.setVisibility(View.VISIBLE);
            b_noimage.setVisibility(View.VISIBLE);
        }
        final AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(this)
                .setView(dlg)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Example: 25|22|21|11 loses 25, then 22 is popped into mCurrentGamen and
                        // pushed back, leaving 22|21|11 with the editor current. Each button below
                        // repeats these steps.
                        mGamenStack.pop(); // ダイアログから戻るときはダイアログの履歴を直接捨てる
                        mCurrentGamen = mGamenStack.pop(); // ダイアログを一つ前のものに戻す(履歴にpushして戻しもする)
                        mGamenStack.push(mCurrentGamen);
                        logGamenStack();
                    }

                })
                .show();
        Button btn;
        btn = dlg.findViewById(R.id.btn_pick_icon_blue);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logScreenEvent("blue", "blue", "color");
                mPersonDataWork_mIconColor = PersonData.ICON_COLOR_BLUE;
                // The new colour is staged and shown on the editor's icon at once. It reaches the
                // person only when the editor's OK is pressed.
                iv.setColorFilter(Color.parseColor(mPersonDataWork_mIconColor), android.graphics.PorterDuff.Mode.SRC_IN);
                mGamenStack.pop(); // ダイアログから戻るときはダイアログの履歴を直接捨てる
                mCurrentGamen = mGamenStack.pop(); // ダイアログを一つ前のものに戻す(履歴にpushして戻しもする)
                mGamenStack.push(mCurrentGamen);
                logGamenStack();
                alertDialog.dismiss();
            }
        });
        btn = dlg.findViewById(R.id.btn_pick_icon_pink);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logScreenEvent("pink", "pink", "color");
                mPersonDataWork_mIconColor = PersonData.ICON_COLOR_PINK;
                iv.setColorFilter(Color.parseColor(mPersonDataWork_mIconColor), android.graphics.PorterDuff.Mode.SRC_IN);
                mGamenStack.pop(); // ダイアログから戻るときはダイアログの履歴を直接捨てる
                mCurrentGamen = mGamenStack.pop(); // ダイアログを一つ前のものに戻す(履歴にpushして戻しもする)
                mGamenStack.push(mCurrentGamen);
                logGamenStack();
                alertDialog.dismiss();
            }
        });
        btn = dlg.findViewById(R.id.btn_pick_icon_green);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logScreenEvent("green", "green", "color");
                mPersonDataWork_mIconColor = PersonData.ICON_COLOR_GREEN;
                iv.setColorFilter(Color.parseColor(mPersonDataWork_mIconColor), android.graphics.PorterDuff.Mode.SRC_IN);
                mGamenStack.pop(); // ダイアログから戻るときはダイアログの履歴を直接捨てる
                mCurrentGamen = mGamenStack.pop(); // ダイアログを一つ前のものに戻す(履歴にpushして戻しもする)
                mGamenStack.push(mCurrentGamen);
                logGamenStack();
                alertDialog.dismiss();
            }
        });
        btn = dlg.findViewById(R.id.btn_pick_icon_orange);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logScreenEvent("orange", "orange", "color");
                mPersonDataWork_mIconColor = PersonData.ICON_COLOR_ORANGE;
                iv.setColorFilter(Color.parseColor(mPersonDataWork_mIconColor), android.graphics.PorterDuff.Mode.SRC_IN);
                mGamenStack.pop(); // ダイアログから戻るときはダイアログの履歴を直接捨てる
                mCurrentGamen = mGamenStack.pop(); // ダイアログを一つ前のものに戻す(履歴にpushして戻しもする)
                mGamenStack.push(mCurrentGamen);
                logGamenStack();
                alertDialog.dismiss();
            }
        });
        btn = dlg.findViewById(R.id.btn_pick_icon_image);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logScreenEvent("image", "image", "color");
                // The picker result arrives later in handlePickedPhoto. The history is restored to
                // the editor now, before the picker returns.
                photoPickerLauncher.launch(
                        new PickVisualMediaRequest.Builder()
                                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                                .build());
                mGamenStack.pop(); // ダイアログから戻るときはダイアログの履歴を直接捨てる
                mCurrentGamen = mGamenStack.pop(); // ダイアログを一つ前のものに戻す(履歴にpushして戻しもする)
                mGamenStack.push(mCurrentGamen);
                logGamenStack();
                alertDialog.dismiss();
            }
        });
        btn = dlg.findViewById(R.id.btn_pick_noimage);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logScreenEvent("noimage", "noimage", "color");
                // Only the category switches back, and the icon is tinted with the colour already
                // staged.
                mPersonDataWork_mIconCategory = PersonData.ICON_CATEGORY_DEFAULT; // 1:デフォルトイメージ、2:写真を選択した場合
                iv.setImageResource(R.drawable.ic_person_white_24dp);
                iv.setColorFilter(Color.parseColor(mPersonDataWork_mIconColor), android.graphics.PorterDuff.Mode.SRC_IN);
                mGamenStack.pop(); // ダイアログから戻るときはダイアログの履歴を直接捨てる
                mCurrentGamen = mGamenStack.pop(); // ダイアログを一つ前のものに戻す(履歴にpushして戻しもする)
                mGamenStack.push(mCurrentGamen);
                logGamenStack();
                alertDialog.dismiss();
            }
        });
    }

    public String getPhaseLabel(float curCompat) {
        // The percentage is turned back into an angle, and the label bands are 18-degree steps.
        // Example: 100 gives 0 (optimal), and 50 gives about 1.05 rad, past 0.3π but under 0.4π,
        // so bad. An input outside ±100 makes acos return NaN, which fails every comparison and
        // gives worst.
        double inVal = Math.acos(curCompat / 100f);
        if(inVal < (Math.PI / 10)) {
            return getString(R.string.phase_optimal);
        } else if (inVal < (Math.PI / 5)) {
            return getString(R.string.phase_good);
        } else if (inVal < (Math.PI * 0.3)) {
            return getString(R.string.phase_fair);
        } else if (inVal < (Math.PI * 0.4)) {
            return getString(R.string.phase_bad);
        } else {
            return getString(R.string.phase_worst);
        }
    }

    public String getIntellectualText(float value, float nextValue) {
        // A product at or below zero means the value is zero or changes sign between today and
        // tomorrow, which counts as a critical day. Example: 0.05 and -0.02 multiply to -0.001, so
        // critical. Otherwise the sign of today's value picks the text.
        if(value*nextValue <= 0) {
            return getString(R.string.gc_criticaldays_intellectual);
        } else if (value > 0) {
            return getString(R.string.gc_superior);
        } else {
            return getString(R.string.gc_isless);
        }
    }

    public String getPhysicalText(float value, float nextValue) {
        // The same rule with the physical texts: a crossing gives the critical-day text, and a
        // positive or negative value picks one of the other two.
        if(value*nextValue <= 0) {
            return getString(R.string.gc_criticaldays_physical);
        } else if (value > 0) {
            return getString(R.string.gc_vigorous);
        } else {
            return getString(R.string.gc_exhausted);
        }
    }

    public String getEmotionalText(float value, float nextValue) {
        // The same rule with the emotional texts; only the resource strings differ.
        if(value*nextValue <= 0) {
            return getString(R.string.gc_criticaldays_emotional);
        } else if (value > 0) {
            return getString(R.string.gc_active);
        } else {
            return getString(R.string.gc_irritable);
        }
    }

    protected void logScreenEvent(String id, String name, String contentType) {
        // Every screen and icon choice is sent as a SELECT_CONTENT event with id, name and content
        // type. Calls made before analytics is assigned are dropped.
        if(analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

}
