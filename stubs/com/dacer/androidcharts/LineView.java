// Stand-in for the AndroidCharts LineView: keeps its data and draws plain lines through the points.
package com.dacer.androidcharts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class LineView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ArrayList<ArrayList<Integer>> dataList = new ArrayList<ArrayList<Integer>>();
	private ArrayList<String> bottomTextList = new ArrayList<String>();
	private boolean drawDotLine;
	private String popUpTextAppend = "";
	private int showPopup;

	public LineView(Context context) {
		this(context, null);
	}

	public LineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
		paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
	}

	public void setDrawDotLine(boolean drawDotLine) {
		this.drawDotLine = drawDotLine;
		invalidate();
	}

	public void setPopUpTextAppend(String popUpTextAppend) {
		this.popUpTextAppend = popUpTextAppend;
	}

	public void setShowPopup(int showPopup) {
		this.showPopup = showPopup;
	}

	public void setBottomTextList(ArrayList<String> bottomTextList) {
		this.bottomTextList = bottomTextList;
		requestLayout();
		invalidate();
	}

	public void setDataList(ArrayList<ArrayList<Integer>> dataList) {
		this.dataList = dataList;
		requestLayout();
		invalidate();
	}

	public ArrayList<ArrayList<Integer>> getDataList() {
		return dataList;
	}

	public ArrayList<String> getBottomTextList() {
		return bottomTextList;
	}

	private int pointCount() {
		int n = bottomTextList.size();
		for (ArrayList<Integer> line : dataList) n = Math.max(n, line.size());
		return n;
	}

	/** Gives each point 60dp of width and the view 200dp of height unless the layout fixes them. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float dp = getResources().getDisplayMetrics().density;
		int width = (int) (Math.max(pointCount(), 1) * 60 * dp);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize((int) (200 * dp), heightMeasureSpec));
	}

	/**
	 * This stub draws only the connecting lines and never reads drawDotLine, showPopup or
	 * popUpTextAppend, unlike the AndroidCharts LineView, which also draws the bottom texts under
	 * the chart and dots at the points.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int n = pointCount();
		if (n == 0) return;
		int max = 1;
		for (ArrayList<Integer> line : dataList)
			for (Integer v : line) max = Math.max(max, v);
		float pad = 10 * getResources().getDisplayMetrics().density;
		float stepX = n > 1 ? (getWidth() - 2 * pad) / (n - 1) : 0;
		float height = getHeight() - 2 * pad;
		for (ArrayList<Integer> line : dataList) {
			for (int i = 1; i < line.size(); i++) {
				float x0 = pad + (i - 1) * stepX;
				float y0 = pad + height - height * line.get(i - 1) / max;
				float x1 = pad + i * stepX;
				float y1 = pad + height - height * line.get(i) / max;
				canvas.drawLine(x0, y0, x1, y1, paint);
			}
		}
	}
}
