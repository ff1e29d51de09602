/*
 * An ImageView that turns every bitmap given to setImageBitmap by a fixed angle. The angle is set
 * once in the constructor. It draws the bitmap into a new bitmap of the same size, turned about
 * its centre, and shows that copy. Corners that turn past the bounds are clipped, because the
 * canvas is not enlarged.
 */
package app.map.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;

public class RotatedImageView extends ImageView {

    /**
     * Angle in degrees, as Canvas.rotate expects.
     */
    float  rotationAngle;

    public RotatedImageView(Context context,float arotationAngle) {
        super(context);
        rotationAngle=arotationAngle;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The image is drawn pre-rotated; this turn is undone before the foreground is drawn.
        int saveCount = canvas.save();
        canvas.rotate(rotationAngle, canvas.getWidth() / 2,
                canvas.getHeight() / 2);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {

        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setFilterBitmap(true);

        Rect mSrcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        float scale = 1;

        // With scale fixed at 1, the copy has exactly the source's size; the bitmap must not be
        // null, because its size is read above.
        Bitmap mScaledBitmap = Bitmap.createBitmap(
                (int) (mSrcRect.width()*scale),
                (int) (mSrcRect.height()*scale),
                Bitmap.Config.ARGB_8888);

        Canvas scaledCanvas = new Canvas(mScaledBitmap);

        // Integer halves keep the destination equal to the full bounds. For a width of 101, left
        // is 50 − 50 = 0 and right is 101 − 0 = 101.
        Rect mDestRect=new Rect( //keep in center
                scaledCanvas.getWidth()/2-bitmap.getWidth()*(int)scale/2,
                scaledCanvas.getHeight()/2-bitmap.getHeight()*(int)scale/2,
                scaledCanvas.getWidth()-(scaledCanvas.getWidth()/2-bitmap.getWidth()*(int)scale/2),
                scaledCanvas.getHeight()-(scaledCanvas.getHeight()/2-bitmap.getHeight()*(int)scale/2));

        // An angle of 0 copies the bitmap with no paint; any other angle uses the anti-aliased,
        // filtered paint to smooth the turned edges.
        if(rotationAngle==0)
            scaledCanvas.drawBitmap(bitmap, mSrcRect, mDestRect , null);
        else{
            // rotate
            scaledCanvas.save();
            scaledCanvas.rotate(rotationAngle,
                    scaledCanvas.getWidth() / 2,
                    scaledCanvas.getHeight() / 2);
            // draw bitmap on rotated canvas
            scaledCanvas.drawBitmap(bitmap, mSrcRect, mDestRect, mPaint);

            // revert changes of rotation
            scaledCanvas.restore();

        }

        super.setImageBitmap(mScaledBitmap);

    }

}
