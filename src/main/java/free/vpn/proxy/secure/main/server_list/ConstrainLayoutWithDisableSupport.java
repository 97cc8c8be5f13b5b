/*
 * ConstraintLayout that draws itself and its children through a grayscale filter while it is
 * disabled. dispatchDraw and onDraw each wrap normal drawing in an offscreen layer that uses the
 * filtering paint, and restore it afterwards. setDisabled stores the flag and requests layout and
 * a redraw so the change shows.
 */
package free.vpn.proxy.secure.main.server_list;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class ConstrainLayoutWithDisableSupport extends ConstraintLayout {
    boolean isDisabled;
    Paint paint;

    public ConstrainLayoutWithDisableSupport(Context context, AttributeSet attrs) {
        super(context, attrs);
        isDisabled=false;


        paint=new Paint();
        // Grayscale matrix used to draw the layout as disabled
        ColorMatrix grayscale = new ColorMatrix();
        // Each output color channel becomes the equal-weight average of red, green and blue, and
        // alpha passes through unchanged. For example, (255, 0, 0) becomes about (84, 84, 84).
        grayscale.set(new float[] {
                0.33f, .33f, .33f, 0,   0,
                0.33f, .33f, .33f, 0,   0,
                0.33f, .33f, .33f, 0,   0,
                0.00f, 0.00f, 0.00f, 1, 0 });
        paint.setColorFilter(new ColorMatrixColorFilter(grayscale));
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        if(isDisabled)
            canvas.saveLayer(null, paint);
        super.dispatchDraw(canvas);
        if(isDisabled)
            canvas.restore();
    }

    public boolean isDisabled() {
        return isDisabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(isDisabled)
            canvas.saveLayer(null, paint);
        super.onDraw(canvas);
        if(isDisabled)
            canvas.restore();
    }

    public void setDisabled(boolean disabled) {
        isDisabled = disabled;
        // The flag is only a field, so nothing redraws with the new look until invalidate is
        // called here.
        requestLayout();
        invalidate();
    }
}
