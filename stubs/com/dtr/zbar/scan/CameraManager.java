// Stand-in for com.dtr.zbar.scan.CameraManager of the ZBar scanning library: opens the device
// camera (android.hardware.Camera) and reports its preview size.
package com.dtr.zbar.scan;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;

import java.io.IOException;

public class CameraManager {

    private Camera camera;

    public CameraManager(Context context) {
    }

    public void openDriver() throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no camera");
            }
        }
    }

    public Camera getCamera() {
        return camera;
    }

    /** The preview size, x the width and y the height. */
    public Point getCameraResolution() {
        Camera.Size size = camera.getParameters().getPreviewSize();
        return new Point(size.width, size.height);
    }
}
