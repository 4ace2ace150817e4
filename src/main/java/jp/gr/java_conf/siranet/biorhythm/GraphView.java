/*
 * Draws three sine curves with periods of 23, 28 and 33 days, each measured from a birthday
 * timestamp, across a window of dates in milliseconds. Each curve sits inside a framed grid with
 * rotated date labels, value labels on the left and a colour legend. Callers set the birthday,
 * axis positions, grid steps and bounds through the setters. The bound setters also re-measure the
 * widest date or value label, and onDraw uses that width to size the plot area. A horizontal drag
 * shifts both date bounds by the same amount and redraws, so the window scrolls through time.
 */
package jp.gr.java_conf.siranet.biorhythm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

public class GraphView extends View {
    /**
     * Kept so that date formatting and legend string lookups can use the context given at
     * construction.
     */
    private Context context;
    private GestureDetector gestureDetector;

    private Paint paint;
    private Paint.FontMetrics fontMetrics;

    /**
     * Full line height in pixels. It is used as a margin: half of it on each side of the frame,
     * and a full one below the value area.
     */
    float textHeight;
    /**
     * Length of the longest date label. Date labels are drawn rotated, so this width takes up
     * vertical space under the plot.
     */
    float xLabelWidth;
    float yLabelWidth;
    float horizontalPadding;
    float verticalPadding;

    /**
     * Timestamps are in milliseconds. xscale is the step between vertical grid lines and must be
     * positive, or the grid loops in onDraw never end.
     */
    long birthday;
    long xmin;
    long xmax;
    long xaxis;
    long xscale;
    /**
     * Value bounds and grid step. yscale must be positive for the same reason as xscale, and ymax
     * must differ from ymin to avoid dividing by zero.
     */
    float ymin;
    float ymax;
    float yaxis;
    float yscale;

    /**
     * The native method's result is used only as the stroke width of the three curves.
     */
    public native int sizeFromJNI();

    public GraphView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    protected void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        paint = new Paint();
        paint.setTextSize(25);
        fontMetrics = paint.getFontMetrics();
        // The ascent is negative, so negating it and adding the descent gives the full height of a
        // text line at size 25.
        textHeight = -fontMetrics.ascent + fontMetrics.descent;
        horizontalPadding = 0;
        verticalPadding = 0;
        // onDown returns true because the detector drops the rest of a gesture, including the
        // onScroll calls, when the down event is not consumed.
        GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                super.onLongPress(event);
            }

            @Override
            public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
                // This is the same plot width that onDraw computes, so that a drag of the full
                // plot width moves the window by exactly its own span.
                float width = GraphView.this.getWidth() - yLabelWidth - textHeight - horizontalPadding;
                // distanceX is the old x minus the new x, so dragging left gives a positive value
                // and moves the window later. For example, with a width of 500 px, a 10-day span
                // and distanceX of 50, delta is one day.
                long delta = (long) (distanceX / width * (xmax - xmin));
                xmax = xmax + delta;
                xmin = xmin + delta;
                // Shifting the window can change which dates are shown, so the widest label is
                // measured again, stepping one day at a time from xmin to xmax.
                xLabelWidth = 0;
                for (long date = xmin; date <= xmax; date += DateUtils.DAY_IN_MILLIS) {
                    float length = paint.measureText(formatDate(date));
                    if (xLabelWidth < length) {
                        xLabelWidth = length;
                    }
                }
                GraphView.this.invalidate();
                return true;
            }
        };
        gestureDetector = new GestureDetector(context, simpleOnGestureListener);
    }

    public long getBirthday() {
        return birthday;
    }

    public long getXaxis() {
        return xaxis;
    }

    public long getXmax() {
        return xmax;
    }

    public long getXmin() {
        return xmin;
    }

    public long getXscale() {
        return xscale;
    }

    public float getYaxis() {
        return yaxis;
    }

    public float getYmax() {
        return ymax;
    }

    public float getYmin() {
        return ymin;
    }

    public float getYscale() {
        return yscale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Plot size once the value-label column, the text margins and the padding are taken off.
        // The date-label strip below the plot is subtracted from the height.
        float width = getWidth() - yLabelWidth - textHeight - horizontalPadding;
        float height = getHeight() - xLabelWidth - textHeight - verticalPadding;

        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        paint.setStrokeWidth(1);
        paint.setColor(AppUtils.getColorCompat(getContext(), R.color.line_black));
        // These four lines draw the frame. The top and bottom lines start at the left edge of the
        // value-label column, and the vertical lines reach down to textHeight+height.
        canvas.drawLine(horizontalPadding + yLabelWidth, textHeight/2, horizontalPadding + yLabelWidth + textHeight/2 + width, textHeight/2, paint);
        canvas.drawLine(horizontalPadding + yLabelWidth, textHeight/2+height, horizontalPadding + yLabelWidth + textHeight/2 + width, textHeight/2+height, paint);
        canvas.drawLine(horizontalPadding + yLabelWidth+textHeight/2, textHeight/2, horizontalPadding + yLabelWidth+textHeight/2, textHeight+height, paint);
        canvas.drawLine(horizontalPadding + yLabelWidth+textHeight/2+width, textHeight/2, horizontalPadding + yLabelWidth+textHeight/2+width, textHeight+height, paint);

        paint.setStrokeWidth(2);
        // Maps a value to a screen y, with ymax at the top. For example, with ymin -1 and ymax 1,
        // a value of 0 gives textHeight/2 + height/2.
        float y = textHeight/2 + height - height*(yaxis - ymin)/(ymax - ymin);
        canvas.drawLine(horizontalPadding + yLabelWidth, y, horizontalPadding + yLabelWidth + textHeight/2 + width, y, paint);
        // The vertical axis line is drawn only when its date falls inside the window. The
        // horizontal axis is always drawn, even when yaxis is outside the value range.
        if (xmin <= xaxis && xaxis <= xmax) {
            // Maps a date to a screen x in proportion to its place in the window. For example,
            // with xmin 0, xmax 10 days and a date of 5 days, x lies halfway across the plot
            // width.
            float x = textHeight/2 + yLabelWidth + width*(xaxis - xmin)/(xmax - xmin) + horizontalPadding;
            canvas.drawLine(x, textHeight/2, x, textHeight+height, paint);
        }

        paint.setStrokeWidth(1);
        // Grid lines step outward from xaxis in both directions, so they stay aligned to the axis
        // rather than to xmin. Steps outside the window are skipped, and the loop stops at the far
        // bound.
        for (long date = xaxis; date < xmax; date += xscale) {
            if (xmin <= date) {
                float x = textHeight/2 + yLabelWidth + width*(date - xmin)/(xmax - xmin) + horizontalPadding;
                canvas.drawLine(x, textHeight/2, x, textHeight+height, paint);
            }
        }
        for (long date = xaxis; date > xmin; date -= xscale) {
            if (date <= xmax) {
                float x = textHeight/2 + yLabelWidth + width*(date - xmin)/(xmax - xmin) + horizontalPadding;
                canvas.drawLine(x, textHeight/2, x, textHeight+height, paint);
            }
        }
        // Horizontal grid lines step up and then down from yaxis in the same way as the date grid.
        for (float value = yaxis; value < ymax; value += yscale) {
            y = textHeight/2 + height - height*(value - ymin)/(ymax - ymin);
            canvas.drawLine(horizontalPadding + yLabelWidth, y, horizontalPadding + yLabelWidth + textHeight/2 + width, y, paint);
        }
        for (float value = yaxis; value > ymin; value -= yscale) {
            y = textHeight/2 + height - height*(value - ymin)/(ymax - ymin);
            canvas.drawLine(horizontalPadding + yLabelWidth, y, horizontalPadding + yLabelWidth + textHeight/2 + width, y, paint);
        }
        // The label loops use inclusive bounds, so a label can appear at xmin or xmax, where the
        // grid loops above draw no line.
        for (long date = xaxis; date <= xmax; date += xscale) {
            if (xmin <= date) {
                float x = textHeight/2 + yLabelWidth + width*(date - xmin)/(xmax - xmin) + horizontalPadding;
                canvas.save();
                // Rotating by 270 degrees about the bottom of the label strip makes the text run
                // upward toward the plot. Subtracting half of the ascent plus the descent centres
                // the text on its grid line.
                canvas.rotate(270, x, textHeight+height+xLabelWidth);
                canvas.drawText(formatDate(date), x, textHeight+height+xLabelWidth - (fontMetrics.ascent+fontMetrics.descent)/2, paint);
                canvas.restore();
            }
        }
        for (long date = xaxis; date >= xmin; date -= xscale) {
            if (date <= xmax) {
                float x = textHeight/2 + yLabelWidth + width*(date - xmin)/(xmax - xmin) + horizontalPadding;
                canvas.save();
                canvas.rotate(270, x, textHeight+height+xLabelWidth);
                canvas.drawText(formatDate(date), x, textHeight+height+xLabelWidth - (fontMetrics.ascent+fontMetrics.descent)/2, paint);
                canvas.restore();
            }
        }
        // Each value label is right-aligned against the plot by starting it at the column edge
        // minus its measured length.
        for (float value = yaxis; value <= ymax; value += yscale) {
            y = textHeight/2 + height - height*(value - ymin)/(ymax - ymin);
            float length = paint.measureText(formatValue(value));
            canvas.drawText(formatValue(value), horizontalPadding + yLabelWidth-length, y - (fontMetrics.ascent+fontMetrics.descent)/2, paint);
        }
        for (float value = yaxis; value >= ymin; value -= yscale) {
            y = textHeight/2 + height - height*(value - ymin)/(ymax - ymin);
            float length = paint.measureText(formatValue(value));
            canvas.drawText(formatValue(value), horizontalPadding + yLabelWidth-length, y - (fontMetrics.ascent+fontMetrics.descent)/2, paint);
        }

        // The legend row starts under the date-label strip, lined up with the left edge of the
        // frame.
        float x = horizontalPadding + yLabelWidth + textHeight/2;
        y = textHeight + height + xLabelWidth + textHeight/2;

        // Legend line lengths and gaps are all based on the width of the first label
        float line = 0.7f;
        float text = 0.8f;
        float linex = paint.measureText(context.getString(R.string.sx));
        float between = 0.2f;
        paint.setStrokeWidth(3);
        paint.setColor(AppUtils.getColorCompat(getContext(), R.color.line_red));
        canvas.drawLine(x, y+textHeight*between, x+linex*line, y+textHeight*between, paint);
        paint.setStrokeWidth(1);
        paint.setColor(AppUtils.getColorCompat(getContext(), R.color.line_black));
        canvas.drawText(context.getString(R.string.sx), x+linex*text, y-(fontMetrics.ascent+fontMetrics.descent)/2+textHeight*between, paint);
        // Moves past the first sample line and its label, whose width is linex, plus a gap.
        x = x+linex*text+linex+linex*between;
        float labelx = paint.measureText(context.getString(R.string.px));
        paint.setStrokeWidth(3);
        paint.setColor(AppUtils.getColorCompat(getContext(), R.color.line_blue));
        canvas.drawLine(x, y+textHeight*between, x+linex*line, y+textHeight*between, paint);
        paint.setStrokeWidth(1);
        paint.setColor(AppUtils.getColorCompat(getContext(), R.color.line_black));
        canvas.drawText(context.getString(R.string.px), x+linex*text, y-(fontMetrics.ascent+fontMetrics.descent)/2+textHeight*between, paint);
        // The second advance uses labelx, the measured width of the second label, in place of
        // linex.
        x = x+linex*text+labelx+linex*between;
        paint.setStrokeWidth(3);
        paint.setColor(AppUtils.getColorCompat(getContext(), R.color.line_yellow));
        canvas.drawLine(x, y+textHeight*between, x+linex*line, y+textHeight*between, paint);
        paint.setStrokeWidth(1);
        paint.setColor(AppUtils.getColorCompat(getContext(), R.color.line_black));
        canvas.drawText(context.getString(R.string.ix), x+linex*text, y-(fontMetrics.ascent+fontMetrics.descent)/2+textHeight*between, paint);

        // Draws the 33-day curve first, then the 28-day curve, then the 23-day curve, so the red
        // curve is painted on top.
        paint.setStrokeWidth(sizeFromJNI());
        paint.setColor(AppUtils.getColorCompat(getContext(), R.color.line_yellow));
        float oldX = 0;
        float oldY = 0;
        boolean first = true;
        // Samples one date per pixel column. Column i maps to xmin + span*i/width, which the x
        // formula turns back into roughly column i. The first sample is drawn as a point and each
        // later one as a segment from the previous sample.
        for (long i = 0; i < (long) width; i++) {
            long date = (long) ((xmax - xmin)*i/width + xmin);
            float value = computeSine(date, 33);
            x = textHeight/2 + yLabelWidth + width*(date-xmin)/(xmax - xmin) + horizontalPadding;
            y = textHeight/2 + height - height*(value - ymin)/(ymax - ymin);
            if (first) {
                canvas.drawPoint(x, y, paint);
                first = false;
            } else {
                canvas.drawLine(oldX, oldY, x, y, paint);
            }
            oldX = x;
            oldY = y;
        }

        paint.setColor(AppUtils.getColorCompat(getContext(), R.color.line_blue));
        oldX = 0;
        oldY = 0;
        first = true;
        for (long i = 0; i < (long) width; i++) {
            long date = (long) ((xmax - xmin)*i/width + xmin);
            float value = computeSine(date, 28);
            x = textHeight/2 + yLabelWidth + width*(date-xmin)/(xmax - xmin) + horizontalPadding;
            y = textHeight/2 + height - height*(value - ymin)/(ymax - ymin);
            if (first) {
                canvas.drawPoint(x, y, paint);
                first = false;
            } else {
                canvas.drawLine(oldX, oldY, x, y, paint);
            }
            oldX = x;
            oldY = y;
        }

        paint.setColor(AppUtils.getColorCompat(getContext(), R.color.line_red));
        oldX = 0;
        oldY = 0;
        first = true;
        for (long i = 0; i < (long) width; i++) {
            long date = (long) ((xmax - xmin)*i/width + xmin);
            float value = computeSine(date, 23);
            x = textHeight/2 + yLabelWidth + width*(date-xmin)/(xmax - xmin) + horizontalPadding;
            y = textHeight/2 + height - height*(value - ymin)/(ymax - ymin);
            if (first) {
                canvas.drawPoint(x, y, paint);
                first = false;
            } else {
                canvas.drawLine(oldX, oldY, x, y, paint);
            }
            oldX = x;
            oldY = y;
        }
    }

    /**
     * Converts the milliseconds since the birthday into days and then into a phase of 2π per
     * period. For example, 23/4 = 5.75 days with a period of 23 gives a phase of π/2 and a result
     * of 1, and a full 23 days gives about 0.
     */
    public float computeSine(long date, float days) {
        return (float) Math.sin((date-birthday)/86400000f*(2*Math.PI)/days);
    }

    public String formatDate(long date) {
        // Produces a numeric date without the year, in the device's locale.
        return DateUtils.formatDateTime(context, date, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_NO_YEAR);
    }

    public String formatValue(float value) {
        // Locale.US keeps a dot as the decimal point whatever the device locale, so labels always
        // show one decimal place.
        return String.format(Locale.US, "%.1f", value);
    }

    public void setBirthday(long birthday) {
        this.birthday = birthday;
    }

    public void setXaxis(long xaxis) {
        this.xaxis = xaxis;
    }

    /**
     * The label width is measured from xmin to xmax, so it is correct only after both bounds are
     * set. If xmax is below xmin, the loop does not run and the width stays 0. The loop takes one
     * measurement per day in the window.
     */
    public void setXmax(long xmax) {
        this.xmax = xmax;
        xLabelWidth = 0;
        for (long date = xmin; date <= xmax; date += DateUtils.DAY_IN_MILLIS) {
            float length = paint.measureText(formatDate(date));
            if (xLabelWidth < length) {
                xLabelWidth = length;
            }
        }
    }

    public void setXmin(long xmin) {
        this.xmin = xmin;
        xLabelWidth = 0;
        for (long date = xmin; date <= xmax; date += DateUtils.DAY_IN_MILLIS) {
            float length = paint.measureText(formatDate(date));
            if (xLabelWidth < length) {
                xLabelWidth = length;
            }
        }
    }

    public void setXscale(long xscale) {
        this.xscale = xscale;
    }

    public void setYaxis(float yaxis) {
        this.yaxis = yaxis;
    }

    /**
     * Measures the value labels every 0.2 from ymin to ymax, so the width depends on both bounds,
     * just as it does for setXmax and setXmin.
     */
    public void setYmax(float ymax) {
        this.ymax = ymax;
        yLabelWidth = 0;
        for (float value = ymin; value <= ymax; value += 0.2f) {
            float length = paint.measureText(formatValue(value));
            if (yLabelWidth < length) {
                yLabelWidth = length;
            }
        }
    }

    public void setYmin(float ymin) {
        this.ymin = ymin;
        yLabelWidth = 0;
        for (float value = ymin; value <= ymax; value += 0.2f) {
            float length = paint.measureText(formatValue(value));
            if (yLabelWidth < length) {
                yLabelWidth = length;
            }
        }
    }

    public void setYscale(float yscale) {
        this.yscale = yscale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the detector. Only the scroll callback changes the view, while
        // double taps and flings are consumed without any effect.
        if (gestureDetector != null) {
            return gestureDetector.onTouchEvent(event);
        } else {
            return false;
        }
    }
}
