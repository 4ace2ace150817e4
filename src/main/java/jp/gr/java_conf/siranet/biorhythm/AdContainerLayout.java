/*
 * Wraps ad views in a RelativeLayout that counts taps per calendar day and, once the count passes
 * a threshold, intercepts touches so its children stop receiving them. Each ACTION_DOWN first logs
 * a select_content analytics event tagged with the screen id, then updates the count. Date, count
 * and threshold are static, so all instances share one tally, and the setters let an activity
 * restore saved values.
 */
package jp.gr.java_conf.siranet.biorhythm;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

public class AdContainerLayout extends RelativeLayout {

    protected Context context;
    private String screenId;
    private FirebaseAnalytics analytics;

    /**
     * These three fields are class-wide: a setter called on any instance changes the value that
     * every instance reads.
     */
    static String lastDate;  // 広告をタッチした最終日付
    static int threshold = 10;  // 広告をタッチした回数のしきい値
    static int touchCount;  // 広告をタッチした回数

    public AdContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        analytics = FirebaseAnalytics.getInstance(context);
    }

    protected void logSelectContent(String id, String name, String type) {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

    public String getLastDate() {
        return lastDate;
    }

    public int getThreshold() {
        return threshold;
    }

    public int getTouchNum() {
        return touchCount;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // 広告タッチをログに記録
            logSelectContent(screenId, screenId, "Ad");

            // 広告タッチ回数カウント
            String currentDate = (String) DateFormat.format("yyyyMMdd", new Date());
            // lastDate starts null, so the first tap resets the count; a restored count survives
            // only if the restored date equals today's yyyyMMdd string.
            if (!currentDate.equals(lastDate)) {
                touchCount = 0;
                lastDate = currentDate;
            }
            touchCount += 1;
        }
        // Checked on every event, not only ACTION_DOWN: with threshold 10, the eleventh tap of a
        // day makes this true, and the whole gesture goes to this layout instead of the ad.
        return touchCount > threshold;
    }

    public void setAdTouchLastDate(String lastDate) {
        AdContainerLayout.lastDate = lastDate;
    }

    public void setScreenId(String screenId) {
        this.screenId = screenId;
    }

    public void setThreshold(int threshold) {
        AdContainerLayout.threshold = threshold;
    }

    public void setTouchNum(int touchCount) {
        AdContainerLayout.touchCount = touchCount;
    }
}
