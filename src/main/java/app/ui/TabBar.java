/*
 * Builds a row or column of three tabs, each an icon over a label, and paints a rounded,
 * gradient-filled indicator behind them at a fractional tab position. IndicatorAnimListener
 * updates position and insetRatio and calls updateColors, which blends each label's color by its
 * distance from the indicator and invalidates. onDraw then places the indicator from those fields,
 * using the gradients that onSizeChanged builds.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import space.brirenor.Home;

// Панель вкладок с индикатором; position — дробный индекс вкладки под индикатором.
public final class TabBar extends LinearLayout {
    public final Home home;
    public final boolean vertical;
    /**
     * This one Paint serves both the fill and the stroke in onDraw.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final RectF bounds = new RectF();
    public final TabIconView[] icons = new TabIconView[3];
    public final TextView[] labels = new TextView[3];
    public final String[] titles = {"Обзор", "Приложения", "Настройки"};
    public LinearGradient trackGradient;
    public LinearGradient borderGradient;
    public ValueAnimator animator;
    /**
     * Positive values widen the indicator along the tab axis by this fraction of a tab on each
     * side.
     */
    public float insetRatio;
    public float position;

    public TabBar(Home home, boolean vertical) {
        super(home);
        this.home = home;
        this.vertical = vertical;
        this.position = home.tab;

        setOrientation(vertical ? VERTICAL : HORIZONTAL);

        // onDraw reads getPaddingLeft for every side, which holds only while all four paddings are
        // equal, as set here.
        int pad = Interpolators.dp(home, 6.0f);
        setPadding(pad, pad, pad, pad);

        setBackground(Interpolators.gradientBackground(home, 26, -98355632, -99278279, -12560009));
        // Without this, a LinearLayout skips onDraw and the indicator would not appear.
        setWillNotDraw(false);

        for (int i = 0; i < 3; i++) {
            LinearLayout tabLayout = new LinearLayout(home);
            tabLayout.setOrientation(LinearLayout.VERTICAL);
            tabLayout.setGravity(Gravity.CENTER);

            this.icons[i] = new TabIconView(home, i);
            this.icons[i].progress = i == home.tab ? 1.0f : 0.0f;

            tabLayout.addView(this.icons[i], Interpolators.dp(home, 23.0f), Interpolators.dp(home, 23.0f));

            this.labels[i] = home.makeText(this.titles[i], 11, i == home.tab ? -10430977 : -5719085, true);
            this.labels[i].setGravity(Gravity.CENTER);
            this.labels[i].setMaxLines(1);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                UiUtils.setUniformAutoSize(this.labels[i]);
            }

            tabLayout.addView(this.labels[i], -1, Interpolators.dp(home, 21.0f));
            tabLayout.setSelected(i == home.tab);
            tabLayout.setOnClickListener(new TabClickListener(home, i));
            // Zero size on the main axis with weight 1 splits that axis equally among the three
            // tabs.
            addView(tabLayout, new LayoutParams(vertical ? -1 : 0, vertical ? 0 : -1, 1.0f));
        }
    }

    // Цвет подписи зависит от расстояния вкладки до индикатора.
    public final void updateColors() {
        for (int i = 0; i < 3; i++) {
            // For position 0.3, tab 0 gets 0.7, tab 1 gets 0.3 and tab 2 gets 0, its plain color.
            float selected = Math.max(0f, 1f - Math.abs(i - position));

            int color = selected == 0f
                    ? -5719085
                    : (Integer) Interpolators.argbEvaluator.evaluate(selected, -5719085, -10430977);

            if (this.labels[i].getCurrentTextColor() != color) {
                this.labels[i].setTextColor(color);
            }
        }
        // Invalidates so that onDraw redraws the indicator at the new position.
        invalidate();
    }

    /**
     * A ViewGroup draws itself before its children, so the indicator lies beneath the icons and
     * labels.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        float padding = getPaddingLeft();
        float tabWidth = (getWidth() - padding * 2f) / (this.vertical ? 1f : 3f);
        float tabHeight = (getHeight() - padding * 2f) / (this.vertical ? 3f : 1f);
        // For width 366 and padding 6, tabWidth is 118, so position 1.5 puts the indicator's left
        // edge at 6 + 177 = 183.
        float translateX = this.vertical ? padding : padding + this.position * tabWidth;
        float translateY = this.vertical ? padding + this.position * tabHeight : padding;
        
        canvas.save();
        canvas.translate(translateX, translateY);
        
        RectF indicator = this.bounds;
        indicator.set(0f, 0f, tabWidth, tabHeight);
        // A negative inset grows the rectangle, so insetRatio 0.18 widens a 118-wide indicator by
        // about 21 on each side.
        indicator.inset(this.vertical ? 0f : -tabWidth * this.insetRatio, this.vertical ? -tabHeight * this.insetRatio : 0f);
        
        float cornerRadius = Interpolators.dp(this.home, 21.0f);
        Paint fillPaint = this.paint;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setShader(this.trackGradient);
        canvas.drawRoundRect(indicator, cornerRadius, cornerRadius, fillPaint);
        
        Paint strokePaint = this.paint;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Interpolators.dp(this.home, 0.8f));
        strokePaint.setShader(this.borderGradient);
        canvas.drawRoundRect(indicator, cornerRadius, cornerRadius, strokePaint);
        
        canvas.restore();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Clamped to 1 so that a zero-size layout still gives valid gradients; the coordinates are
        // indicator-local because onDraw translates the canvas first.
        float tabWidth = Math.max(1f, (w - getPaddingLeft() * 2f) / (this.vertical ? 1f : 3f));
        float tabHeight = Math.max(1f, (h - getPaddingLeft() * 2f) / (this.vertical ? 3f : 1f));
        this.trackGradient = new LinearGradient(0f, 0f, 0f, tabHeight, new int[] { 1431097343, 692501247, 959937484 }, null, Shader.TileMode.CLAMP);
        this.borderGradient = new LinearGradient(0f, 0f, tabWidth * 0.25f, tabHeight, -1614547201, 980994815, Shader.TileMode.CLAMP);
    }
}
