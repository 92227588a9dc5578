/*
 * Draws its text bent along a circle inset from the view's edges, in place of the usual TextView
 * layout. Each draw derives a font size and path radius from the smaller canvas side. It then
 * builds a circle path centred on the canvas in the configured direction, rotates the canvas by
 * offset minus 180 degrees, and draws the text centred on the far half of the path. Callers set
 * offset, direction and colour before drawing; onDraw is the only place that reads them.
 */
package inprogress.foobot.main.gauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class CircleText extends TextView {
    private Path circle = new Path();

    private Paint tPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Rect textDims = new Rect();

    private float offset;

    private Path.Direction direction;

    private int color = Color.WHITE;

    public CircleText(Context context) {
        super(context);
        // Before API 16, hardware-accelerated canvases did not support drawTextOnPath, so on those
        // versions this view draws through a software layer.
        if (Build.VERSION.SDK_INT <= 15) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public CircleText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT <= 15) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final String text = getText().toString();
        // Half the smaller side, shrunk to 92%. A 400x300 canvas gives 300 / 2 * 0.92 = 138.
        final float outerRadius = (float)(Math.min(canvas.getHeight(), canvas.getWidth()) / 2 *0.92);
        float textsize;
        float yoffset;
        try {

            // The font takes 15% of the outer radius, and the path is pulled in by that much so
            // the glyphs stay inside it: with outerRadius 138, textsize is 20.7 and radius is
            // 117.3.
            textsize = outerRadius*0.15f;
            final float radius = outerRadius - textsize;
            // The path field is reused across frames, so it must be cleared or each draw would add
            // another circle to it.
            circle.reset();
            circle.addCircle(canvas.getWidth()/2, canvas.getHeight()/2, radius, this.direction);
            tPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            tPaint.setColor(this.color);
            tPaint.setTextSize(textsize);
            tPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            // Only the measured width is used, to centre the text on its start point.
            if (text != null)
                tPaint.getTextBounds(text, 0, text.length(), textDims);
            int textcenter = textDims.width() / 2;
            // Clockwise text sits directly on the path, while counter-clockwise text is shifted by
            // half a font size.
            if (this.direction == Path.Direction.CW) {
                yoffset = 0;
            } else {
                yoffset = textsize/2;
            }

            // The rotation is around the canvas centre, so offset 210 turns the drawing by 30
            // degrees, and offset 90 turns it by -90.
            canvas.rotate((float) (offset-180), canvas.getWidth()/2, canvas.getHeight()/2);

            // radius * 2 * 180 * PI / 360 equals radius * PI, which is half the circumference;
            // subtracting half the text width centres the text there. For radius 117.3 that point
            // is about 368.5 along the path.
            if (text != null)
                canvas.drawTextOnPath(text, circle, (float) (((radius * 2.0f * 180 * Math.PI) / 360) -textcenter), yoffset, tPaint);

        } catch(NullPointerException e){
            // A NullPointerException while drawing is logged and the frame is left without text.
            Log.i("bigint", "Error rendering CircleText "+e);
        }

    }

    public float getOffset() {
        return (offset);
    }

    /**
     * No redraw is requested here, so a new offset shows on the next draw.
     */
    public void setOffset(float newoffset) {
        this.offset = newoffset;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);

    }

    public Path.Direction getDirection () {
        return direction;
    }

    public void setDirection (Path.Direction newdirection) {
        this.direction = newdirection;
    }

    @Override
    public void setTextColor (int color) {
        // This does not call the TextView implementation; the colour only reaches the paint used
        // in onDraw. The view is invalidated only when the value actually changes.
        if (this.color != color) {
            this.color = color;
            invalidate();
        }
    }

    public int getTextColor () {
        return color;
    }

}
