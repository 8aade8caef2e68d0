/*
 * Draws a horizontal base line across the view's vertical middle and up to five vertical bars
 * centred on it, each bar's half-height scaled from a sample in waveData relative to max and
 * waveMaxHeight. XML attributes set the colours, stroke width, max, spacing and bar height.
 * Setters that change colour or stroke width rebuild the Paint objects through refresh() and
 * redraw. onSizeChanged stores the view size that onDraw uses, and onDraw moves the origin to
 * mid-height so bars extend equally up and down.
 */
package com.pribetix.emergency.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.scwang.smart.refresh.layout.util.SmartUtil;
import com.pribetix.emergency.R;

import java.util.ArrayList;

/**
 * 波形图
 */
public class WaveView extends View {
    /**
     * 波形采样数据
     */
    private ArrayList<Short> waveData = new ArrayList<>();
    /**
     * 实际最大值
     */
    private short max = 300;
    /**
     * 波形间距，单位像素
     */
    private float space = 1;
    /**
     * 画笔画波的颜色
     */
    private int waveColor = 0xFF000000;
    /**
     * 画笔画基线的颜色
     */
    private int baseLineColor = 0xFF000000;
    /**
     * 画笔画线的宽度
     */
    private float waveStrokeWidth = 4f;
    /**
     * 折线的最大高度
     */
    private int waveMaxHeight;
    /**
     * 刷新时间
     */
    private int invalidateTime = 10;
    /**
     * Rebuilt by initPaints, so colour or stroke changes take effect only after refresh() runs.
     */
    private Paint wavePaint, baseLinePaint;
    /**
     * Zero until the first layout calls onSizeChanged.
     */
    private float width, height;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs, defStyleAttr);
    }

    private void initAttributes(AttributeSet attrs, int defStyle) {
        // Attributes are read by index from the WaveView styleable, each falling back to the
        // field's current default; waveMaxHeight defaults to 65dp converted to pixels.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.WaveView, defStyle, 0);

        waveColor = typedArray.getColor(5, waveColor);
        baseLineColor = typedArray.getColor(0, baseLineColor);
        waveStrokeWidth = typedArray.getDimension(6, waveStrokeWidth);
        max = (short) typedArray.getInt(3, max);
        invalidateTime = typedArray.getInt(1, invalidateTime);
        waveMaxHeight = typedArray.getDimensionPixelSize(2, SmartUtil.dp2px(65));
        space = typedArray.getDimension(4, space);

        // The TypedArray must not be used after recycle, so all values are copied into fields
        // first.
        typedArray.recycle();

        initPaints();
    }

    private void initPaints() {
        wavePaint = new Paint();
        wavePaint.setColor(waveColor);
        wavePaint.setStrokeWidth(waveStrokeWidth);
        wavePaint.setAntiAlias(true);
        wavePaint.setFilterBitmap(true);
        wavePaint.setStrokeCap(Paint.Cap.ROUND);
        wavePaint.setStyle(Paint.Style.FILL);

        baseLinePaint = new Paint();
        baseLinePaint.setColor(baseLineColor);
        baseLinePaint.setStrokeWidth(1);
        baseLinePaint.setAntiAlias(true);
        baseLinePaint.setFilterBitmap(true);
        baseLinePaint.setStyle(Paint.Style.FILL);
    }

    public int getInvalidateTime() {
        return invalidateTime;
    }

    public short getMax() {
        return max;
    }

    public float getSpace() {
        return space;
    }

    public float getWaveStrokeWidth() {
        return waveStrokeWidth;
    }

    public int getmBaseLineColor() {
        return baseLineColor;
    }

    public int getmWaveColor() {
        return waveColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Makes y = 0 the vertical centre, so the base line sits mid-view and bars drawn from -v
        // to v are symmetric.
        canvas.translate(0, height / 2);

        drawBaseLine(canvas);
        drawWaves(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
    }

    public void setInvalidateTime(int invalidateTime) {
        this.invalidateTime = invalidateTime;
    }

    /**
     * Does not call refresh(); the new value applies on the next draw.
     */
    public void setMax(short max) {
        this.max = max;
    }

    public void setMaxConstant(boolean maxConstant) {
    }

    public void setSpace(float space) {
        this.space = space;
    }

    public void setWaveStrokeWidth(float waveStrokeWidth) {
        this.waveStrokeWidth = waveStrokeWidth;
        refresh();
    }

    public void setmBaseLineColor(int baseLineColor) {
        this.baseLineColor = baseLineColor;
        refresh();
    }

    public void setmWaveColor(int waveColor) {
        this.waveColor = waveColor;
        refresh();
    }

    public void refresh() {
        initPaints();
        invalidate();
    }

    private void drawBaseLine(Canvas canvas) {
        canvas.drawLine(0, 0, width, 0, baseLinePaint);
    }

    private void drawWaves(Canvas canvas) {
        // At most five samples are drawn, taken from the start of the list.
        int count = waveData.size() > 5 ? 5 : waveData.size();
        // Centres a row of five bars whatever the sample count, e.g. width 200, space 1, stroke 4
        // gives (200 - 4 - 16) / 2 = 90, with bars at 90, 95, 100, 105 and 110.
        float startX = (width - space * (5 - 1) - waveStrokeWidth * (5 - 1)) / 2;
        float x;
        for (int index = 0; index < count; index++) {
            x = startX + (space + waveStrokeWidth) * index;
            // Half-height of the bar, e.g. sample 150 with max 300 and waveMaxHeight 130 gives 65,
            // so the bar spans 130 pixels.
            float v = waveData.get(index) * 1f / max * waveMaxHeight;
            // Both divisions are integer divisions: with waveMaxHeight 130 the threshold is 13 and
            // any smaller value is raised to 4, so quiet samples still show a short bar.
            if (v < waveMaxHeight / 10) {
                v = Math.round(waveMaxHeight / 30);
            }
            // 画竖线，高度跟波形数据对应
            canvas.drawLine(x, (int) (-v), x, (int) (v), wavePaint);
        }
    }
}
