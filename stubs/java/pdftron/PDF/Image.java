// Stand-in for PDFTron PDFNet's Image (no rendering, so the bitmap is not kept).
package pdftron.PDF;

import android.graphics.Bitmap;

import pdftron.Common.PDFNetException;

public class Image {
    private Image() {
    }

    public static Image create(PDFDoc doc, Bitmap bitmap) throws PDFNetException, InterruptedException {
        return new Image();
    }
}
