/*
 * Draws its drawable through one matrix that a single-finger drag and a two-finger pinch both
 * change. onMeasure fits the image to the view and centers it while the zoom is still 1. The
 * fitted size goes into imageWidth and imageHeight, which later steps multiply by currentScale.
 * After every pan, scale and resize, constrainTranslation pulls the matrix back into range. A
 * zoomed image then keeps its edges at or beyond the view's edges, and a smaller one stays inside.
 */
package app.config;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class ZoomImageView extends ImageView {

    Context context;

    Matrix matrix;

    // We can be in one of these 3 states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int touchMode = NONE;

    // Remember some things for zooming
    PointF lastPoint = new PointF();
    PointF downPoint = new PointF();
    float minZoom = 1f;
    float maxZoom = 3f;
    /**
     * Scratch array for reading the matrix, filled again on each constrainTranslation call.
     */
    float[] matrixValues;
    /**
     * Zoom relative to the fitted size, clamped to minZoom..maxZoom, so the image never shrinks
     * below its fit.
     */
    float currentScale = 1f;

    // View and image dimensions
    int viewWidth;
    int viewHeight;
    protected float imageWidth;
    protected float imageHeight;
    int lastWidth;
    int lastHeight;

    // Scale detector
    ScaleGestureDetector scaleDetector;

    public ZoomImageView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context ctx) {
        super.setClickable(true);
        context = ctx;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        matrix = new Matrix();
        matrixValues = new float[9];
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The scale detector sees every event first, so onScaleBegin can switch the mode
                // to ZOOM and stop drag moves.
                scaleDetector.onTouchEvent(event);

                PointF currentPoint = new PointF(event.getX(), event.getY());

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastPoint.set(currentPoint);
                        downPoint.set(lastPoint);
                        touchMode = DRAG;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Moves are ignored unless in DRAG mode, which only a fresh ACTION_DOWN
                        // sets.
                        if (touchMode == DRAG) {
                            float deltaX = currentPoint.x - lastPoint.x;
                            float deltaY = currentPoint.y - lastPoint.y;
                            float fixTransX = axisTranslation(deltaX, viewWidth, imageWidth * currentScale);
                            float fixTransY = axisTranslation(deltaY, viewHeight, imageHeight * currentScale);
                            matrix.postTranslate(fixTransX, fixTransY);
                            constrainTranslation();
                            lastPoint.set(currentPoint.x, currentPoint.y);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        touchMode = NONE;
                        int xDiff = (int) Math.abs(currentPoint.x - downPoint.x);
                        int yDiff = (int) Math.abs(currentPoint.y - downPoint.y);
                        // A release within 3 pixels of the press on both axes counts as a tap and
                        // fires the click listener.
                        if (xDiff < 3 && yDiff < 3) {
                            performClick();
                        }
                        break;

                    // A finger lifting ends the pan until a new ACTION_DOWN, so the finger still
                    // down does not move the image.
                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = NONE;
                        break;
                }

                setImageMatrix(matrix);
                invalidate();
                return true;
            }
        });
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            touchMode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            float old = currentScale;

            currentScale *= scaleFactor;

            // Clamp scale
            if (currentScale > maxZoom) {
                currentScale = maxZoom;
                scaleFactor = maxZoom / old;
            } else if (currentScale < minZoom) {
                currentScale = minZoom;
                scaleFactor = minZoom / old;
            }

            boolean widthInside = imageWidth * currentScale <= viewWidth;
            boolean heightInside = imageHeight * currentScale <= viewHeight;

            // If either axis fits inside the view, scaling is about the view's center instead of
            // the fingers.
            if (widthInside || heightInside) {
                // center if scaling out beyond the borders
                matrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2);
            } else {
                matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
            }

            constrainTranslation();

            return true;
        }
    }

    /**
     * Reads the current offsets and shifts the matrix by whatever amount puts each axis back into
     * its allowed range.
     */
    void constrainTranslation() {
        matrix.getValues(matrixValues);
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];

        float fixTransX = clampTranslation(transX, viewWidth, imageWidth * currentScale);
        float fixTransY = clampTranslation(transY, viewHeight, imageHeight * currentScale);

        if (fixTransX != 0 || fixTransY != 0) {
            matrix.postTranslate(fixTransX, fixTransY);
        }
    }

    /**
     * On an axis where the scaled image fits inside the view, drag input is dropped.
     */
    float axisTranslation(float delta, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return 0;
        }
        return delta;
    }

    /**
     * Returns the correction, not the new offset. For example, view 1000 and content 1500 give the
     * range -500..0, so an offset of -600 returns 100. View 1000 and content 800 give the range
     * 0..200, so an offset of 250 returns -50.
     */
    float clampTranslation(float translate, float viewSize, float contentSize) {
        float min = viewSize - contentSize;
        float max = 0;

        if (contentSize <= viewSize) {
            max = min;
            min = 0;
        }

        if (translate < min) {
            return -translate + min;
        } else if (translate > max) {
            return -translate + max;
        }
        return 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Get the current width and height from measure spec
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Runs only when the size changes and both sides are non-zero, and lastWidth/lastHeight
        // record the size handled.
        if ((lastWidth != viewWidth || lastHeight != viewHeight) && viewWidth != 0 && viewHeight != 0) {
            lastHeight = viewHeight;
            lastWidth = viewWidth;

            // Only refit the image while it is not zoomed
            if (currentScale == 1) {
                // Get image dimensions
                Drawable drawable = getDrawable();
                if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
                    return;
                }
                int imageWidth = drawable.getIntrinsicWidth();
                int imageHeight = drawable.getIntrinsicHeight();

                // Scale image to fit view
                float scaleX = (float) viewWidth / (float) imageWidth;
                float scaleY = (float) viewHeight / (float) imageHeight;
                float scale = Math.min(scaleX, scaleY);

                matrix.setScale(scale, scale);

                // Center the image
                float redundantYSpace = viewHeight - (scale * imageHeight);
                float redundantXSpace = viewWidth - (scale * imageWidth);

                redundantYSpace /= 2f;
                redundantXSpace /= 2f;

                matrix.postTranslate(redundantXSpace, redundantYSpace);

                // Stores the fitted size at zoom 1, such as 800x800 in the example above.
                this.imageWidth = viewWidth - 2 * redundantXSpace;
                this.imageHeight = viewHeight - 2 * redundantYSpace;

                setImageMatrix(matrix);
            }
            constrainTranslation();
        }
    }

    /**
     * The new limit applies from the next pinch and does not change the current zoom.
     */
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }
}
