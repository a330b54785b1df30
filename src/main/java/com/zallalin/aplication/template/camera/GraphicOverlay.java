package com.zallalin.aplication.template.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.vision.face.Face;
import com.zallalin.aplication.template.UIApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * A view which renders a series of custom graphics to be overlayed on top of an associated preview
 * (i.e., the camera preview).  The creator can add graphics objects, update the objects, and remove
 * them, triggering the appropriate drawing and invalidation within the view.
 *
 * <p>Supports scaling and mirroring of the graphics relative the camera's preview properties.  The
 * idea is that detection items are expressed in terms of a preview size, but need to be scaled up
 * to the full view size, and also mirrored in the case of the front-facing camera.
 *
 */
public class GraphicOverlay extends View {
  /**
   * Guards graphics and the preview size and facing. add, remove, clear and setPreviewSize can
   * come from other threads; they redraw through postInvalidate.
   */
  private final Object lock = new Object();
  private int previewWidth;
  private float scaleX = 1.0f;
  private int previewHeight;
  private float scaleY = 1.0f;
  private int facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
  private Set<OverlayGraphic> graphics = new HashSet<>();

  /**
   * Centre of the screen, fixed at construction from screen size rather than view size.
   * getCenterFace measures distances from this point.
   */
  public int halfWidth = (int)(UIApplication.screenWidth/2.0f);
  public int halfHeight = (int)(UIApplication.screenHeight/2.0f) ;

  /**
   * Base class for a custom graphics object to be rendered within the graphic overlay.  Subclass
   * this to define the graphics element.  Add instances to the overlay using
   * {@link GraphicOverlay#add(OverlayGraphic)}.
   */
  public static abstract class OverlayGraphic {
    private GraphicOverlay overlay;

    public OverlayGraphic(GraphicOverlay overlay) {
      this.overlay = overlay;
    }

    /**
     * Adjusts a horizontal value of the supplied value from the preview scale to the view
     * scale.
     */
    public float scaleX(float horizontal) {
      return horizontal * overlay.scaleX;
    }

    /**
     * Adjusts a vertical value of the supplied value from the preview scale to the view scale.
     */
    public float scaleY(float vertical) {
      return vertical * overlay.scaleY;
    }

    /**
     * Adjusts the x coordinate from the preview's coordinate system to the view coordinate
     * system.
     */
    public float translateX(float x) {
      // The front camera image is mirrored. For example, with view width 1080 and scaleX 2.25,
      // preview x 100 maps to 1080 - 225 = 855.
      if (overlay.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        return overlay.getWidth() - scaleX(x);
      } else {
        return scaleX(x);
      }
    }

    /**
     * Adjusts the y coordinate from the preview's coordinate system to the view coordinate
     * system.
     */
    public float translateY(float y) {
      return scaleY(y);
    }

    public void invalidate() {
      overlay.postInvalidate();
    }
  }

  public GraphicOverlay(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Removes all graphics from the overlay.
   */
  public void clear() {
    synchronized (lock) {
      graphics.clear();
    }
    postInvalidate();
  }

  /**
   * Adds a graphic to the overlay.
   */
  public void add(OverlayGraphic graphic) {
    synchronized (lock) {
      graphics.add(graphic);
    }
    postInvalidate();
  }

  /**
   * Removes a graphic from the overlay.
   */
  public void remove(OverlayGraphic graphic) {
    synchronized (lock) {
      graphics.remove(graphic);
    }
    postInvalidate();
  }

  /**
   * Sets the camera attributes for size and facing direction, which informs how to transform image
   * coordinates later.
   */
  public void setPreviewSize(int previewWidth, int previewHeight, int facing) {
    synchronized (lock) {
      this.previewWidth = previewWidth;
      this.previewHeight = previewHeight;
      this.facing = facing;
    }
    postInvalidate();
  }

  float upX;
  float downX;

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // A swipe is horizontal travel of more than a quarter of the screen width between down and up.
    // Moving right to left (downX > upX) calls onSwipeRight.
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        downX = event.getX(0);
        break;
      case MotionEvent.ACTION_UP:
        upX = event.getX(0);
        if (Math.abs(downX-upX) > UIApplication.screenWidth/4.0f) {
          if (downX > upX) {
              if(listener != null)
                  listener.onSwipeRight();
          }
          else {
              if(listener != null)
                  listener.onSwipeLeft();
          }
        }
    }
    // ACTION_DOWN must be consumed, or ACTION_UP is never delivered to this view.
    return true;
  }

  /**
   * Draws the overlay with its associated graphic objects.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    synchronized (lock) {
      // Scale is recomputed on every draw. While the preview size is zero the previous scales
      // (initially 1) stay, which avoids dividing by zero.
      if ((previewWidth != 0) && (previewHeight != 0)) {
        scaleX = canvas.getWidth() / (float) previewWidth;
        scaleY = canvas.getHeight() / (float) previewHeight;
      }

      // Only one face is drawn: the graphic nearest the screen centre.
      FaceGraphic face = getCenterFace();
      if( face != null )
        face.draw(canvas);

    }


  }

  /**
   * Casts every graphic to FaceGraphic. Graphics with a null face lose to any that has one.
   * Distance is |dx| + |dy| from (halfWidth, halfHeight); on a tie the earlier graphic in HashSet
   * order is kept. Called under lock from onDraw.
   */
  private FaceGraphic getCenterFace(){
    FaceGraphic faceGraphic = null;
    for (OverlayGraphic graphic : graphics) {

      if(faceGraphic == null) {
        faceGraphic = (FaceGraphic) graphic;
        continue;
      }
      Face firstFace = ((FaceGraphic) graphic).face;
      if(faceGraphic.face == null) {
        faceGraphic = (FaceGraphic) graphic;
        continue;
      }

      Face secondFace = faceGraphic.face;
      if( firstFace != null ) {
        float firstFaceCenterX = faceGraphic.translateX(firstFace.getPosition().x + firstFace.getWidth() / 2.0f);
        float firstFaceCenterY = faceGraphic.translateY(firstFace.getPosition().y + firstFace.getHeight() / 2.0f);
        float secondFaceCenterX = faceGraphic.translateX(secondFace.getPosition().x + secondFace.getWidth() / 2.0f);
        float secondFaceCenterY = faceGraphic.translateY(secondFace.getPosition().y + secondFace.getHeight() / 2.0f);

        float firstFaceDistanceFromCenter = Math.abs(firstFaceCenterX - halfWidth) + Math.abs(firstFaceCenterY - halfHeight);
        float secondFaceDistanceFromCenter = Math.abs(secondFaceCenterX - halfWidth) + Math.abs(secondFaceCenterY - halfHeight);
        if (firstFaceDistanceFromCenter < secondFaceDistanceFromCenter) {
          faceGraphic = (FaceGraphic) graphic;
        }
      }
    }
    return faceGraphic;
  }

  SwipeListener listener;

  public interface SwipeListener {
    void onSwipeRight();
    void onSwipeLeft();
  }

  public void setSwipeListener(SwipeListener f) {
    this.listener= f;
  }

  /**
   * Clears the listener whatever argument is passed.
   */
  public void clearListener(SwipeListener f) {
    this.listener= null;
  }
}
