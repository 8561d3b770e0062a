/*
 * Draws a horizontal range selector with one or two draggable thumbs over a grey track, and fills
 * the span between them with a blue track. Touch events move the selected thumb's pixel position.
 * After each event the positions are mapped to partition indexes and passed to the listener as the
 * lesser and greater index. Indexes set from code become pixel positions through the same rounded
 * width, so setNumValues must be called before layout. init runs once, on the first measure that
 * has a height.
 */
package com.sylevia.firstbase.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.sylevia.firstbase.R;
import com.sylevia.firstbase.util.MyLogger;

public class SeekBarWithTwoThumbs extends ImageView {
	private String TAG = this.getClass().getSimpleName();
	private Drawable greyTrack = getResources().getDrawable(
			R.drawable.browse_filter_seekbar_bg_grey);
	private Drawable blueTrack = getResources().getDrawable(
			R.drawable.browse_filter_seekbar_bg_blue);
	private Bitmap thumb = BitmapFactory.decodeResource(getResources(),
			R.drawable.browse_filter_seekbar_thumb);
	/**
	 * thumb1X and thumb2X are the left edges of the thumb bitmap in pixels, and -1 means not yet
	 * placed. The index fields also use -1 for not set, which applyUserPos skips.
	 */
	private int thumb1X = -1, thumb2X = -1, thumb1Index = -1, thumb2Index = -1,
			thumbY, thumbHalfWidth, selectedThumb, numPartitions;
	private Paint paint = new Paint();
	private boolean useOneThumb = false, init = true;
	private SeekBarChangeListener listener;

	public SeekBarWithTwoThumbs(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SeekBarWithTwoThumbs(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SeekBarWithTwoThumbs(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// init needs a real width and height, so it waits for a measure pass after layout, and the
		// flag limits it to one run.
		if (getHeight() > 0 && init) {
			init();
		}
	}

	public void setNumValues(int numValues) {
		this.numPartitions = numValues;
	}

	public void setUseOneThumb(boolean useOneThumb) {
		this.useOneThumb = useOneThumb;
	}

	private void init() {
		init = false;
		getLayoutParams().height = thumb.getHeight();
		thumbY = 0;
		thumbHalfWidth = (thumb.getWidth() / 2);

		applyUserPos();
		// A thumb with no index given from code starts at its end of the track: thumb 1 at the
		// left and thumb 2 at the right.
		if (thumb1X == -1)
			thumb1X = indexToPosition(0);
		if (thumb2X == -1)
			thumb2X = indexToPosition(numPartitions);

	}

	public interface SeekBarChangeListener {
		public void seekBarValueChanged(View view, Integer lesserIndex,
				Integer greaterIndex);
	}

	public void setSeekBarChangeListener(SeekBarChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Drawable[] array = new Drawable[2];
		array[0] = greyTrack;
		array[1] = blueTrack;
		LayerDrawable bg = new LayerDrawable(array);
		// The blue layer is inset from the left to the lower thumb and from the right past the
		// higher one, so it covers only the chosen range. With one thumb it starts at the left
		// edge.
		bg.setLayerInset(1, useOneThumb ? 0 : Math.min(thumb1X, thumb2X), 0,
				this.getWidthRounded() - Math.max(thumb1X, thumb2X)
						+ thumbHalfWidth, 0);
		setImageDrawable(bg);

		if (!useOneThumb)
			canvas.drawBitmap(thumb, thumb1X, thumbY, paint);
		canvas.drawBitmap(thumb, thumb2X, thumbY, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int touchX = (int) event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Each thumb takes touches within four half-widths (two thumb widths) on either side
			// of its left edge. Thumb 1 is tested first, so it wins where the zones overlap,
			// unless only one thumb is used.
			if (touchX >= thumb1X - (thumbHalfWidth * 4)
					&& touchX <= thumb1X + (thumbHalfWidth * 4) && !useOneThumb) {
				selectedThumb = 1;
			} else if (touchX >= thumb2X - (thumbHalfWidth * 4)
					&& touchX <= thumb2X + (thumbHalfWidth * 4)) {
				selectedThumb = 2;
			}
			break;
		case MotionEvent.ACTION_UP:
			selectedThumb = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (selectedThumb == 1) {
				// Clamped so the whole bitmap stays in view, between 0 and the width less one
				// thumb width.
				thumb1X = Math.max(
						Math.min(touchX, getWidth() - (thumbHalfWidth * 2)), 0);
			} else if (selectedThumb == 2) {
				thumb2X = Math.max(
						Math.min(touchX, getWidth() - (thumbHalfWidth * 2)), 0);
			}
			break;
		}
		invalidate();
		// Runs on every touch event, down and up included, so the listener may get the same values
		// many times.
		refreshValues();

		return true;
	}

	private void refreshValues() {
		if (listener != null) {
			calculateThumbValue();
			listener.seekBarValueChanged(this, this.getLesserIndex(),
					getGreaterIndex());
		}
	}

	private int getLesserIndex() {
		return Math.min(thumb1Index, thumb2Index);
	}

	private int getGreaterIndex() {
		return Math.max(thumb1Index, thumb2Index);
	}

	public void setThumb1Index(int position) {
		this.thumb1Index = position;
		applyUserPos();
	}

	public void setThumb2Index(int position) {
		this.thumb2Index = position;
		applyUserPos();
	}

	private void applyUserPos() {
		if (thumb1Index <= numPartitions && thumb1Index >= 0) {
			thumb1X = indexToPosition(thumb1Index);

		}
		if (thumb2Index <= numPartitions && thumb2Index >= 0) {
			// An index in the last two partitions pins thumb 2 to the right edge instead of using
			// its computed position.
			if (thumb2Index < numPartitions - 1) {
				thumb2X = indexToPosition(thumb2Index);
			} else {
				thumb2X = getWidth() - (thumbHalfWidth * 2);
			}

		}
	}

	private void calculateThumbValue() {
		this.thumb1Index = positionToIndex(this.thumb1X);
		this.thumb2Index = positionToIndex(this.thumb2X);
	}

	private int indexToPosition(int index) {
		return (this.getWidthRounded() * index) / numPartitions;
	}

	private int positionToIndex(int position) {
		printLog("position = " + position + "; numParts = " + numPartitions
				+ "; width=" + getWidthRounded());
		// Reverses indexToPosition and caps the result at numPartitions - 1. With a rounded width
		// of 294 and 7 partitions, position 126 gives 7 * 126 / 294 = 3, and any position from 252
		// up gives 6.
		return Math.min((numPartitions * position) / (getWidthRounded()),
				numPartitions - 1);
	}

	// usable width rounded down to a multiple of the partition count
	private int getWidthRounded() {
		// Take a width of 310, a half-width of 10 and 7 partitions: this gives 300, which rounds
		// to 294, so each partition is 42 whole pixels and index 3 maps to 294 * 3 / 7 = 126.
		final int width = getWidth() - thumbHalfWidth;
		if (width == 0)
			return 0;
		else {
			return numPartitions * (width / numPartitions);
		}
	}

	private void printLog(String message) {
		MyLogger.info(TAG, message);
	}
}
