/*
 * Custom View that plots three curves over a time window in epoch milliseconds, each computed by
 * computeWave from two stored birthdays with periods of 23, 28 and 33 days. Callers set the
 * window, the axis positions and the tick spacings through the setters, and the min and max
 * setters remeasure the widest label so that onDraw can reserve room for it. onDraw maps values to
 * pixels with one linear formula throughout and draws the frame, axes, grid, labels, a three-entry
 * legend and then the curves. Horizontal drags go through a GestureDetector whose onScroll shifts
 * xMin and xMax together and redraws. Both ranges need max above min, and both scales must be
 * positive before the first draw.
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

public class GraphView2 extends View {
    /**
     * Shared by all drawing and measuring; onDraw changes its colour and stroke width as it goes,
     * but its text size stays fixed.
     */
    private Paint paint;
    private Paint.FontMetrics fontMetrics;
    private Context context;
	private GestureDetector gestureDetector;
    /**
     * Visible time window in milliseconds; its span sets the scroll rate and the dates whose
     * labels are measured.
     */
    long xMin;
    long xMax;
    /**
     * Spacing in milliseconds between vertical grid lines and date labels, counted outward from
     * xAxis in both directions.
     */
    long xScale;
    /**
     * Time at which the thick vertical axis is drawn; grid ticks are aligned to it rather than to
     * xMin.
     */
    long xAxis;
    float yMin;
    float yMax;
    float yScale;
    float yAxis;
    long myBirthday;
    long yourBirthday;
    /**
     * Full line height of the paint's text, used as padding around the plot area.
     */
    float textHeight;
    float leftMargin;
    /**
     * Width of the widest date label; because date labels are drawn rotated, this is reserved as
     * vertical space below the plot.
     */
    float xLabelWidth;
    /**
     * Width of the widest value label, reserved as horizontal space to the left of the plot.
     */
    float yLabelWidth;
    float bottomMargin;

	/**
	 * Native method whose result is used as the stroke width of the three curves.
	 */
	public native int sizeFromJNI();

	public float phaseCosine(float rhythm) {
		// Days between the two birthdays times pi over the period: birthdays 14 days apart with
		// rhythm 28 give pi/2, so the result is 0, and equal birthdays give 1.
		double radian = (myBirthday - yourBirthday) / (86400f * 1000f) * Math.PI / rhythm;
		return (float) Math.abs(Math.cos(radian));
	}

	public String formatDate(long milliseconds) {
		// Numeric month and day without the year, in the device's date format; these strings are
		// the x-axis labels.
		int flags = DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_NUMERIC_DATE;
		return DateUtils.formatDateTime(context, milliseconds, flags);
	}

	public String formatValue(float value) {
		// Locale.US keeps a dot as the decimal point on every device, so 1 becomes "1.0" and -0.2
		// becomes "-0.2".
		return String.format(Locale.US, "%.1f", value);
	}

	public float computeWave(long t, float rhythm) {
		float days1 = (t - myBirthday) / (86400f * 1000f);
		float days2 = (t - yourBirthday) / (86400f * 1000f);
		// Half the difference of the two sine waves, so the result stays within -1 to 1 and is
		// always 0 when the birthdays match; 7 days after my birthday and 0 days after yours, with
		// rhythm 28, gives (1 - 0) / 2 = 0.5.
		return (float)(Math.sin(days1 * 2 * Math.PI / rhythm) - Math.sin(days2 * 2 * Math.PI / rhythm)) / 2;
	}
	public GraphView2(Context context) {
        super(context);
        init(context, null, 0);
    }

    public GraphView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    protected void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        paint = new Paint();
        // The text size is in pixels; fontMetrics and textHeight are taken once here, so changing
        // the size later needs both recomputed.
        paint.setTextSize(25);
        fontMetrics = paint.getFontMetrics();
        // ascent is negative, so subtracting it adds the height above the baseline to the descent
        // below it.
        textHeight = -fontMetrics.ascent + fontMetrics.descent;
        leftMargin = 0;
        bottomMargin = 0;
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true for the down event makes onTouchEvent claim the gesture; without
				// it the view would not get the move events that drive scrolling.
				return true;
			}
			@Override
			public void onLongPress(MotionEvent e) {
				super.onLongPress(e);
			}
			@Override
			public boolean onScroll(MotionEvent e1,
									MotionEvent e2,
									float distanceX,
									float distanceY) {
				// Uses the same plot width as onDraw, so the window moves exactly as far as the
				// finger moved across the plot.
				float pixels = getWidth() - yLabelWidth - textHeight - leftMargin;
				long milliSeconds = xMax - xMin;
				// distanceX is positive when the finger moves left, which moves the window later
				// in time: a 50 px drag on a 500 px plot showing 10 days shifts both ends by 1
				// day, so the span is unchanged.
				long leftShift = (long) (distanceX / pixels * milliSeconds);
				xMax += leftShift;
				xMin += leftShift;
				float textWidth = 0f;
				// Dates in the new window can have labels of a different width, so the widest is
				// remeasured one day at a time, as in setXmin and setXmax.
				for (long xTick = xMin; xTick <= xMax; xTick += DateUtils.DAY_IN_MILLIS) {
					String legend = formatDate(xTick);
					float len = paint.measureText(legend);
					if (textWidth < len) textWidth = len;
				}
				xLabelWidth = textWidth;
				invalidate();
				return true;
			}
			// Double taps and flings are consumed without changing the view.
			@Override
			public boolean onDoubleTap (MotionEvent e) { return true; }
			@Override
			public boolean onDoubleTapEvent (MotionEvent e) { return true; }
			@Override
			public boolean onFling(MotionEvent e1,
								   MotionEvent e2,
								   float velocityX,
								   float velocityY) { return true; };
		});
	}

	public long getMyBirthday() {return myBirthday;}
	public long getXaxis() {return xAxis;}
	public long getXmax() {return xMax;}
	public long getXmin() {return xMin;}
	public long getXscale() {return xScale;}
	public float getYaxis() {return yAxis;}
	public float getYmax() {return yMax;}
	public float getYmin() {return yMin;}
	public long getYourBirthday() {return yourBirthday;}
	public float getYscale() {return yScale;}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Plot area left after the label space and textHeight padding are removed; it starts
        // textHeight / 2 from the top and at leftMargin + yLabelWidth + textHeight / 2 from the
        // left.
        float graphWidth  = getWidth() - yLabelWidth - textHeight - leftMargin;
        float graphHeight = getHeight() - xLabelWidth - textHeight - bottomMargin;
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(AppUtils.getColorCompat(getContext(), R.color.color_black));
        // The top and bottom edges start textHeight / 2 to the left of the plot, and the left and
        // right edges run textHeight / 2 below it, so the frame overhangs slightly at its corners.
        canvas.drawLine(leftMargin + yLabelWidth, textHeight / 2, leftMargin + yLabelWidth + textHeight / 2 + graphWidth, textHeight / 2, paint);
        canvas.drawLine(leftMargin + yLabelWidth, textHeight / 2 + graphHeight, leftMargin + yLabelWidth + textHeight / 2 + graphWidth, textHeight / 2 + graphHeight, paint);
        canvas.drawLine(leftMargin + yLabelWidth + textHeight / 2, textHeight / 2, leftMargin + yLabelWidth + textHeight / 2, textHeight + graphHeight, paint);
        canvas.drawLine(leftMargin + yLabelWidth + textHeight / 2 + graphWidth, textHeight / 2, leftMargin + yLabelWidth + textHeight / 2 + graphWidth, textHeight + graphHeight, paint);
		paint.setStrokeWidth(2);
        // Values map linearly with y inverted, so yMax lands on textHeight / 2 and yMin on
        // graphHeight + textHeight / 2; with a range of -1 to 1 on a 400 px plot, yAxis 0 sits at
        // 200 + textHeight / 2.
        float y = graphHeight - graphHeight * (yAxis - yMin) / (yMax - yMin) + textHeight / 2;
        canvas.drawLine(leftMargin + yLabelWidth, y, leftMargin + yLabelWidth + textHeight / 2 + graphWidth, y, paint);
        float x = graphWidth * (xAxis - xMin) / (xMax - xMin) + yLabelWidth + textHeight / 2 + leftMargin;
        canvas.drawLine(x, textHeight / 2, x, textHeight + graphHeight, paint);
		paint.setStrokeWidth(1);
		// Grid lines step outward from xAxis so ticks stay aligned with the axis; this loop walks
		// forward and skips ticks before xMin, and the next walks backward and skips ticks after
		// xMax.
		for (long xTick = xAxis; xTick < xMax; xTick += xScale) {
			if (xMin > xTick) continue;
			x = graphWidth * (xTick - xMin) / (xMax - xMin) + yLabelWidth + textHeight / 2 + leftMargin;
			canvas.drawLine(x, textHeight / 2, x, textHeight + graphHeight, paint);
		}
		for (long xTick = xAxis; xTick > xMin; xTick -= xScale) {
			if (xTick > xMax) continue;
			x = graphWidth * (xTick - xMin)/(xMax - xMin) + yLabelWidth + textHeight / 2 + leftMargin;
			canvas.drawLine(x, textHeight / 2, x, textHeight + graphHeight, paint);
		}
		// These loops bound only the far end of each walk from yAxis, so they expect yAxis to lie
		// between yMin and yMax.
		for (float yTick = yAxis; yTick < yMax; yTick += yScale) {
			y = graphHeight - graphHeight * (yTick - yMin) / (yMax - yMin) + textHeight / 2;
			canvas.drawLine(leftMargin + yLabelWidth, y, leftMargin + yLabelWidth + textHeight / 2 + graphWidth, y, paint);
		}
		for (float yTick = yAxis; yTick > yMin; yTick -= yScale) {
			y = graphHeight - graphHeight * (yTick - yMin) / (yMax - yMin) + textHeight / 2;
			canvas.drawLine(leftMargin + yLabelWidth, y, leftMargin + yLabelWidth + textHeight / 2 + graphWidth, y, paint);
		}
		for (long xTick = xAxis; xTick <= xMax; xTick += xScale) {
			if (xMin > xTick) continue;
			x = graphWidth * (xTick - xMin) / (xMax - xMin) + yLabelWidth + textHeight / 2 + leftMargin;
			canvas.save();
			// Rotating 270 degrees about the bottom of the label band makes the text read from
			// bottom to top, rising toward the plot; this is why xLabelWidth is reserved as
			// height.
			canvas.rotate(270, x, textHeight + graphHeight + xLabelWidth);
			String legend = formatDate(xTick);
            // Subtracting half of ascent plus descent moves the baseline so the glyphs are centred
            // on the tick position.
            canvas.drawText(legend, x, textHeight + graphHeight + xLabelWidth - (fontMetrics.ascent + fontMetrics.descent) / 2, paint);
            canvas.restore();
        }
		for (long xTick = xAxis; xTick >= xMin; xTick -= xScale) {
			if (xTick > xMax) continue;
			x = graphWidth * (xTick - xMin) / (xMax - xMin) + yLabelWidth + textHeight / 2 + leftMargin;
			canvas.save();
			canvas.rotate(270, x, textHeight + graphHeight + xLabelWidth);
			String legend = formatDate(xTick);
			canvas.drawText(legend, x, textHeight + graphHeight + xLabelWidth - (fontMetrics.ascent + fontMetrics.descent) / 2, paint);
			canvas.restore();
		}
        // Value labels are right-aligned against the plot by starting each one its measured width
        // to the left of leftMargin + yLabelWidth.
        for (float yTick = yAxis; yTick <= yMax; yTick += yScale) {
            y = graphHeight - graphHeight * (yTick - yMin) / (yMax - yMin) + textHeight / 2;
            String legend = formatValue(yTick);
            float textWidth = paint.measureText(legend);
			canvas.drawText(formatValue(yTick), leftMargin + yLabelWidth - textWidth, y - (fontMetrics.ascent + fontMetrics.descent) / 2, paint);
        }
        for (float yTick = yAxis; yTick >= yMin; yTick -= yScale) {
            y = graphHeight - graphHeight * (yTick - yMin) / (yMax - yMin) + textHeight / 2;
            String legend = formatValue(yTick);
            float textWidth = paint.measureText(legend);
            canvas.drawText(formatValue(yTick), leftMargin + yLabelWidth - textWidth, y - (fontMetrics.ascent + fontMetrics.descent) / 2, paint);
        }

		x = leftMargin + yLabelWidth + textHeight / 2;
		String str = context.getString(R.string.mybiorhythm);
		float width = paint.measureText(str);
		paint.setStrokeWidth(3);
		paint.setColor(AppUtils.getColorCompat(getContext(), R.color.color_mybiorhythm));
		canvas.drawLine(x, graphHeight + textHeight + xLabelWidth + textHeight / 2 + 0.2f * textHeight, x + width * 0.8f, graphHeight + textHeight + xLabelWidth + textHeight / 2 + 0.2f * textHeight, paint);
		paint.setStrokeWidth(1);
		paint.setColor(AppUtils.getColorCompat(getContext(), R.color.color_black));
		str = context.getString(R.string.mybiorhythm);
		canvas.drawText(str, x + 0.9f * width, graphHeight + textHeight + xLabelWidth + textHeight / 2 + 0.2f * textHeight - (fontMetrics.ascent + fontMetrics.descent) / 2, paint);
		// The next entry starts after the first text plus a gap of 0.2 of its width; all three
		// entries reuse the first label's width for line length and text offset, and only the
		// advance after the second text uses width2.
		x = x + 0.9f * width + width + 0.2f * width;
		float width2 = paint.measureText(context.getString(R.string.bio_bianry));
		paint.setStrokeWidth(3);
		paint.setColor(AppUtils.getColorCompat(getContext(), R.color.color_bio_binary));
		canvas.drawLine(x, graphHeight + textHeight + xLabelWidth + textHeight / 2 + 0.2f * textHeight, x + width * 0.8f, graphHeight + textHeight + xLabelWidth + textHeight / 2 + 0.2f * textHeight, paint);
		paint.setStrokeWidth(1);
		paint.setColor(AppUtils.getColorCompat(getContext(), R.color.color_black));
		str = context.getString(R.string.bio_bianry);
		canvas.drawText(str, x + 0.9f * width, graphHeight + textHeight + xLabelWidth + textHeight / 2 + 0.2f * textHeight - (fontMetrics.ascent + fontMetrics.descent) / 2, paint);
		x = x + 0.9f * width + width2 + 0.2f * width;
		paint.setStrokeWidth(3);
		paint.setColor(AppUtils.getColorCompat(getContext(), R.color.color_bio_equidistribution));
		canvas.drawLine(x, graphHeight + textHeight + xLabelWidth + textHeight / 2 + 0.2f * textHeight, x + width * 0.8f, graphHeight + textHeight + xLabelWidth + textHeight / 2 + 0.2f * textHeight, paint);
		paint.setStrokeWidth(1);
		paint.setColor(AppUtils.getColorCompat(getContext(), R.color.color_black));
		str = context.getString(R.string.bio_equidistribution);
		canvas.drawText(str, x + 0.9f * width, graphHeight + textHeight + xLabelWidth + textHeight / 2 + 0.2f * textHeight - (fontMetrics.ascent + fontMetrics.descent) / 2, paint);
		// The same sampling loop runs three times with periods 33, 28 and 23, so the 23-day curve
		// is drawn last and lies on top.
		paint.setStrokeWidth(sizeFromJNI());
		paint.setColor(AppUtils.getColorCompat(getContext(), R.color.color_bio_equidistribution));
		boolean firstPoint = true;
		float xOld = 0;
		float yOld = 0;
		// one sample per whole pixel of the graph width
		long columns = (long) graphWidth;
		for (long xTick = 0; xTick < columns; xTick ++) {
			// Maps the column back to a time: xMin 0, xMax 1000 and graphWidth 500 put column 250
			// at time 500, and xNew then recomputes the pixel from that truncated time.
			long time = (long) (xMin + (xMax - xMin) * xTick / graphWidth);
			float wave = computeWave(time, 33);
			float xNew = graphWidth * (time - xMin) / (xMax - xMin) + yLabelWidth + textHeight / 2 + leftMargin;
			float yNew = graphHeight - graphHeight * (wave - yMin) / (yMax - yMin) + textHeight / 2;
			// The first sample has no predecessor, so it is drawn as a point; each later sample is
			// joined to the previous one by a line.
			if (firstPoint) {
				canvas.drawPoint(xNew, yNew, paint);
				firstPoint = false;
			} else {
				canvas.drawLine(xOld, yOld, xNew, yNew, paint);
			}
			xOld = xNew;
			yOld = yNew;
		}
		paint.setColor(AppUtils.getColorCompat(getContext(), R.color.color_bio_binary));
		// xOld and yOld carry over from the previous loop, so resetting firstPoint keeps this
		// curve from being joined to the last point of the previous curve.
		firstPoint = true;
		for (long xTick = 0; xTick < columns; xTick ++) {
			long time = (long) (xMin + (xMax - xMin) * xTick / graphWidth);
			float wave = computeWave(time, 28);
			float xNew = graphWidth * (time - xMin) / (xMax - xMin) + yLabelWidth + textHeight / 2 + leftMargin;
			float yNew = graphHeight - graphHeight * (wave - yMin) / (yMax - yMin) + textHeight / 2;
			if (firstPoint) {
				canvas.drawPoint(xNew, yNew, paint);
				firstPoint = false;
			} else {
				canvas.drawLine(xOld, yOld, xNew, yNew, paint);
			}
			xOld = xNew;
			yOld = yNew;
		}
		paint.setColor(AppUtils.getColorCompat(getContext(), R.color.color_mybiorhythm));
		firstPoint = true;
		for (long xTick = 0; xTick < columns; xTick ++) {
			long time = (long) (xMin + (xMax - xMin) * xTick / graphWidth);
			float wave = computeWave(time, 23);
			float xNew = graphWidth * (time - xMin) / (xMax - xMin) + yLabelWidth + textHeight / 2 + leftMargin;
			float yNew = graphHeight - graphHeight * (wave - yMin) / (yMax - yMin) + textHeight / 2;
			if (firstPoint) {
				canvas.drawPoint(xNew, yNew, paint);
				firstPoint = false;
			} else {
				canvas.drawLine(xOld, yOld, xNew, yNew, paint);
			}
			xOld = xNew;
			yOld = yNew;
		}
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector != null) {
			// Every event goes through the detector; its result, true for down and scroll, tells
			// the framework that the view consumed the event.
			return gestureDetector.onTouchEvent(event);
		}
		return false;
	}

	public void setMyBirthday(long myBirthday) {
        this.myBirthday = myBirthday;
    }

	public void setXaxis(long xAxis) {
		this.xAxis = xAxis;
	}

    /**
     * Measures date labels from the stored xMin to the new xMax in one-day steps, and an empty
     * range gives 0; like setXmin, it measures against the other stored bound, so whichever bound
     * is set second measures the final window.
     */
    public void setXmax(long xMax) {
        this.xMax = xMax;
		float textWidth = 0;
		for (long xTick = xMin; xTick <= xMax; xTick += DateUtils.DAY_IN_MILLIS) {
			String legend = formatDate(xTick);
			float len = paint.measureText(legend);
			if (textWidth < len) textWidth = len;
		}
		xLabelWidth = textWidth;
    }

    public void setXmin(long xMin) {
        this.xMin = xMin;
		float textWidth = 0;
		for (long xTick = xMin; xTick <= xMax; xTick += DateUtils.DAY_IN_MILLIS) {
			String legend = formatDate(xTick);
			float len = paint.measureText(legend);
			if (textWidth < len) textWidth = len;
		}
		xLabelWidth = textWidth;
    }

	public void setXscale(long xScale) {
		this.xScale = xScale;
	}

    public void setYaxis(float yAxis) { this.yAxis = yAxis; }

	/**
	 * Measures value labels from yMin to yMax in fixed 0.2 steps, whatever yScale is; as with the
	 * time bounds, the second of setYmin and setYmax measures the final range.
	 */
	public void setYmax(float yMax) {
        this.yMax = yMax;
		float textWidth = 0;
		for (float yTick = yMin; yTick <= yMax; yTick += 0.2f) {
			String legend = formatValue(yTick);
			float len = paint.measureText(legend);
			if (textWidth < len) textWidth = len;
		}
		yLabelWidth = textWidth;
    }

    public void setYmin(float yMin) {
        this.yMin = yMin;
		float textWidth = 0;
		for (float yTick = yMin; yTick <= yMax; yTick += 0.2f) {
			String legend = formatValue(yTick);
			float len = paint.measureText(legend);
			if (textWidth < len) textWidth = len;
		}
		yLabelWidth = textWidth;
    }

    public void setYourBirthday(long yourBirthday) {
        this.yourBirthday = yourBirthday;
    }

	public void setYscale(float yScale) { this.yScale = yScale; }

}
