/*
 * Test base that starts MainActivity through Robolectric and works its screens as a user would.
 * Tests seed the "DataSave" preferences before start(), then find views by screen and id, click
 * them and send back-key presses. They read results from view state, from the HTML last loaded
 * into a screen's WebView, from drawn pixels and from the latest dialog. Rows of a RecyclerView
 * only exist after row() has measured and laid the list out, so every row lookup goes through it.
 */
package jp.gr.java_conf.siranet.biorhythm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Starts MainActivity as the app does and works its screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86400000L;

    /**
     * Both fields are replaced by each start(), so a test that calls start() twice works only with
     * the newest activity.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    void start() {
        // setup() runs create, start and resume before returning.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    static SharedPreferences prefs() {
        // The app's saved state lives in this file: tests write it before start() and read it
        // after controller.pause().
        return RuntimeEnvironment.getApplication().getSharedPreferences("DataSave", Context.MODE_PRIVATE);
    }

    static String person(String name, String birthday) {
        // Birthdays use "yyyy/MM/dd" plus a midnight time, the same form the Gson date format
        // "yyyy/MM/dd HH:mm:ss" reads back.
        return "{\"mName\":\"" + name + "\",\"mBirthday\":\"" + birthday
                + " 00:00:00\",\"mIconCategory\":1,\"mIconColor\":\"#2196F3\",\"mIconFilename\":\"\"}";
    }

    static void savePeople(String... people) {
        // commit() writes synchronously, so the list is stored before the next start() reads it.
        prefs().edit().putString("mPersonDataList", "[" + String.join(",", people) + "]").commit();
    }

    static long day(int year, int month, int date) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields, so the result is local midnight; months count from 0, so
        // day(1985, 6, 20) is 20 July 1985.
        calendar.clear();
        calendar.set(year, month, date);
        return calendar.getTimeInMillis();
    }

    /** Midnight today, the diagnosis date that each start begins with. */
    static long today() {
        Calendar now = Calendar.getInstance();
        return day(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));
    }

    View screen(int screenId) {
        return activity.findViewById(screenId);
    }

    <T extends View> T view(int screenId, int viewId) {
        // The return type is inferred from the assignment, so asking for the wrong view type fails
        // with ClassCastException.
        return screen(screenId).findViewById(viewId);
    }

    void click(int screenId, int viewId) {
        view(screenId, viewId).performClick();
    }

    void assertShown(int screenId) {
        assertEquals(View.VISIBLE, screen(screenId).getVisibility());
    }

    /**
     * Months count from 0 here too, as in day().
     */
    void pick(int screenId, int pickerId, int year, int month, int date) {
        ((DatePicker) view(screenId, pickerId)).updateDate(year, month, date);
    }

    /** Presses and releases the back key, as a device sends it. */
    void back() {
        // Both the down and the up event are sent, so the key reaches the activity as a full
        // press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    String html(int screenId) {
        WebView webView = view(screenId, R.id.web_biorhythm);
        // Gives only the most recent page, so it must be read after the action that rebuilt the
        // screen.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    static AlertDialog dialog() {
        // Returns the most recently shown dialog, whether or not it is still showing.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void idle() {
        // Runs the tasks queued on the main looper, for example a dialog dismissal or a snackbar
        // posted for later.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out and returns the row at position. */
    static View row(RecyclerView list, int position) {
        // Rows have no view holder until the list is laid out; positions outside the 2000-pixel
        // height would give a null holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.personName)).getText().toString());
        }
        return names;
    }

    /**
     * Draws the view into a 480×400 ARGB_8888 bitmap, so callers can count the pixels of a given
     * colour.
     */
    static Bitmap draw(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 400);
        Bitmap bitmap = Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static int count(Bitmap bitmap, int color) {
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Only exact colour matches count, so anti-aliased edge pixels are left out.
                if (bitmap.getPixel(x, y) == color) {
                    n++;
                }
            }
        }
        return n;
    }

    /** A JPEG with a red top-left quarter on blue, with the given EXIF orientation. */
    File photo(int width, int height, int orientation) throws Exception {
        // The red quarter covers width/2 × height/2 pixels, so a rotated result shows where the
        // top-left corner went.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        for (int x = 0; x < width / 2; x++) {
            for (int y = 0; y < height / 2; y++) {
                bitmap.setPixel(x, y, Color.RED);
            }
        }
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The orientation tag is written into the finished JPEG afterwards, so the pixel data
        // itself stays unrotated.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /** Picks the photo through the editor's icon picker, as the photo picker hands it back. */
    void pickPhoto(File file) {
        click(R.id.screen_person_edit, R.id.iv_person_edit_image);
        dialog().findViewById(R.id.btn_pick_icon_image).performClick();
        // The supplier is registered before the result is delivered, because the result handler
        // opens this URI.
        Uri uri = Uri.parse("content://media/picker/" + file.getName());
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                // The lambda cannot throw a checked exception, so FileNotFoundException is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        });
        // Hands the picker result back to the exact intent the activity started for it.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }
}
