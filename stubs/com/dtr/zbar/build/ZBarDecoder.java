// Stand-in for com.dtr.zbar.build.ZBarDecoder (the ZBar native decoder): decodes a code in a crop of
// a luminance frame, handing on to zxing.
package com.dtr.zbar.build;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

public class ZBarDecoder {

    /**
     * Returns the text of the code found in the crop (x, y, cropWidth, cropHeight) of the
     * width x height luminance plane, or null when there is none. Like ZBar, a crop reaching past
     * the frame is cut at its edges.
     */
    public String decodeCrop(byte[] data, int width, int height, int x, int y, int cropWidth, int cropHeight) {
        x = Math.max(0, Math.min(x, width));
        y = Math.max(0, Math.min(y, height));
        cropWidth = Math.min(cropWidth, width - x);
        cropHeight = Math.min(cropHeight, height - y);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                x, y, cropWidth, cropHeight, false);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
