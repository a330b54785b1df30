// Stand-in for Mobile Vision's com.google.android.gms.vision.Tracker (not served): follows one
// detected item from frame to frame.
package com.google.android.gms.vision;

public class Tracker<T> {
    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onDone() {
    }
}
