package com.zallalin.aplication.template.customComponents;

import android.view.MotionEvent;

/**
 * Turns touches into moves, scales and turns of the object under the first finger: one finger
 * drags it, two fingers scale it by their spread and turn it by their angle, in radians. Each step
 * starts from the transform the callback reports when the fingers are put down or lifted, and the
 * callback accepts or refuses it.
 */
public class TouchController<T>
{
    private final TouchCallback callback;
    /**
     * Chosen when the first finger goes down; while null, moves do nothing.
     */
    private Object target;
    private final TransformParams start = new TransformParams();
    private final TransformParams params = new TransformParams();
    private final TouchPoint point = new TouchPoint();

    /** The fingers on the screen, at most two. */
    private final float[] fingerX = new float[2];
    private final float[] fingerY = new float[2];
    private int fingers;

    /** The fingers' centre, spread and angle when the current step began. */
    private int startFingers;
    private float startX;
    private float startY;
    private float startSpread;
    private float startAngle;

    public TouchController (TouchCallback callback)
    {
        this.callback = callback;
    }

    public boolean onTouchEvent (MotionEvent event)
    {
        switch (event.getActionMasked())
        {
            // Only the first finger picks the target; later fingers act on the same one.
            case MotionEvent.ACTION_DOWN:
                point.x = event.getX();
                point.y = event.getY();
                target = callback.findTarget(point);
                callback.select(target, point);
                begin(event, -1);
                break;
            // Each change in the finger count starts a new step, so the object does not jump when
            // the centre moves from one finger to the midpoint of two.
            case MotionEvent.ACTION_POINTER_DOWN:
                begin(event, -1);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The lifted pointer is still in this event, so its index is left out.
                begin(event, event.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE:
                if (target != null)
                {
                    move(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                target = null;
                break;
        }
        // Every touch is consumed.
        return true;
    }

    /**
     * Starts a step: the target's transform as the callback reports it, and the fingers, leaving
     * out the one at index lifted (-1 for none).
     */
    private void begin (MotionEvent event, int lifted)
    {
        if (target != null)
        {
            callback.report(target, start);
            readFingers(event, lifted);
            startFingers = fingers;
            startX = centreX();
            startY = centreY();
            startSpread = spread();
            startAngle = angle();
        }
    }

    private void move (MotionEvent event)
    {
        readFingers(event, -1);
        float ratio = 1.0f;
        float turn = 0.0f;
        // Scale and turn change only when the step began with two fingers and still has two; a
        // third finger is never read.
        if (fingers == 2 && startFingers == 2)
        {
            // Spread 100 at the start and 150 now gives 1.5, so scale 2 becomes 3.
            ratio = spread() / startSpread;
            turn = angle() - startAngle;
        }
        point.x = centreX();
        point.y = centreY();
        // The object moves as far as the centre did: x 50, centre from 200 to 230, gives 80.
        params.set(start.x + point.x - startX, start.y + point.y - startY,
                start.updateScale, start.updateScale ? start.scale * ratio : start.scale,
                start.updateScaleXY, start.updateScaleXY ? start.scaleX * ratio : start.scaleX,
                start.updateScaleXY ? start.scaleY * ratio : start.scaleY,
                start.updateAngle, start.updateAngle ? start.angle + turn : start.angle);
        callback.transform(target, params, point);
    }

    private void readFingers (MotionEvent event, int skipped)
    {
        fingers = 0;
        // At most two fingers are read, in pointer order.
        for (int i = 0; i < event.getPointerCount() && fingers < 2; i++)
        {
            if (i != skipped)
            {
                fingerX[fingers] = event.getX(i);
                fingerY[fingers] = event.getY(i);
                fingers++;
            }
        }
    }

    private float centreX ()
    {
        // With one finger the centre is that finger.
        return fingers == 2 ? (fingerX[0] + fingerX[1]) / 2 : fingerX[0];
    }

    private float centreY ()
    {
        return fingers == 2 ? (fingerY[0] + fingerY[1]) / 2 : fingerY[0];
    }

    private float spread ()
    {
        return fingers == 2 ? (float) Math.hypot(fingerX[1] - fingerX[0], fingerY[1] - fingerY[0]) : 0;
    }

    private float angle ()
    {
        // In radians, from the first finger to the second.
        return fingers == 2 ? (float) Math.atan2(fingerY[1] - fingerY[0], fingerX[1] - fingerX[0]) : 0;
    }

    public interface TouchCallback
    {
        Object findTarget (TouchPoint touchPoint);

        void select (Object object, TouchPoint touchPoint);

        void report (Object object, TransformParams transformParams);

        boolean transform (Object object, TransformParams transformParams, TouchPoint touchPoint);
    }

    public static class TouchPoint
    {
        private float x;
        private float y;

        public float getX ()
        {
            return x;
        }

        public float getY ()
        {
            return y;
        }

        public void set (TouchPoint other)
        {
            x = other.x;
            y = other.y;
        }
    }

    /**
     * A position, scale and angle (radians); the update flags say which of scale, separate x and y
     * scales, and angle the touches may change.
     */
    public static class TransformParams
    {
        private float x;
        private float y;
        private boolean updateScale;
        private float scale;
        private boolean updateScaleXY;
        private float scaleX;
        private float scaleY;
        private boolean updateAngle;
        private float angle;

        /**
         * Flags and values come in pairs: each value is changed by touches only when the flag
         * before it is set.
         */
        public void set (float x, float y, boolean updateScale, float scale, boolean updateScaleXY,
                         float scaleX, float scaleY, boolean updateAngle, float angle)
        {
            this.x = x;
            this.y = y;
            this.updateScale = updateScale;
            this.scale = scale;
            this.updateScaleXY = updateScaleXY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.updateAngle = updateAngle;
            this.angle = angle;
        }

        public float getX ()
        {
            return x;
        }

        public float getY ()
        {
            return y;
        }

        public float getScale ()
        {
            return scale;
        }

        public float getScaleX ()
        {
            return scaleX;
        }

        public float getScaleY ()
        {
            return scaleY;
        }

        public float getAngle ()
        {
            return angle;
        }
    }
}
