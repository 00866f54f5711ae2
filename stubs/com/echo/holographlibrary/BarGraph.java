// Stand-in for the HoloGraphLibrary BarGraph: keeps its bars and draws one plain rectangle per bar.
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class BarGraph extends View {

	private final Paint paint = new Paint();
	private ArrayList<Bar> bars = new ArrayList<Bar>();

	public BarGraph(Context context) {
		this(context, null);
	}

	public BarGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBars(ArrayList<Bar> bars) {
		this.bars = bars;
		invalidate();
	}

	public ArrayList<Bar> getBars() {
		return bars;
	}

	/** Gives the view 200dp of height unless the layout fixes it. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float dp = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (Math.max(bars.size(), 1) * 80 * dp), widthMeasureSpec),
				resolveSize((int) (200 * dp), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bars.isEmpty()) return;
		// Bars are plain rectangles whose height is value divided by the largest value, with a
		// largest value of 0 or less counted as 1; unlike HoloGraphLibrary, this stub draws no bar
		// names or values.
		float max = 0;
		for (Bar bar : bars) max = Math.max(max, bar.getValue());
		if (max <= 0) max = 1;
		float slot = (float) getWidth() / bars.size();
		float gap = slot / 5;
		for (int i = 0; i < bars.size(); i++) {
			Bar bar = bars.get(i);
			paint.setColor(bar.getColor());
			float top = getHeight() - getHeight() * bar.getValue() / max;
			canvas.drawRect(i * slot + gap, top, (i + 1) * slot - gap, getHeight(), paint);
		}
	}
}
