package CustomComponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A ring drawn as a faint full rim with a white arc over it. The arc starts at the top and runs
 * clockwise for the progress in degrees, 0 to 360.
 */
public class ProgressWheel extends View {

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();
    private int progress;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);

        barPaint.setStyle(Paint.Style.STROKE);
        // 3 dp in pixels, e.g. 6 px at density 2, which makes the inset in onDraw 3 px.
        barPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()));
        barPaint.setColor(Color.WHITE);
        // The rim copies the bar's style, width and colour first, then alpha 60 of 255 makes it
        // faint under the arc.
        rimPaint.set(barPaint);
        rimPaint.setAlpha(60);
    }

    /**
     * Redraws on every call; the value is kept as given, with no clamp to 0 to 360.
     */
    public void setProgress(int degrees) {
        progress = degrees;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the bounds, so they are inset by half its width to keep the
        // ring inside the view.
        float inset = barPaint.getStrokeWidth() / 2;
        ringBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(ringBounds, 0, 360, false, rimPaint);
        // -90 is the top, since 0 degrees lies at three o'clock, and a positive sweep runs
        // clockwise.
        canvas.drawArc(ringBounds, -90, progress, false, barPaint);
    }
}
