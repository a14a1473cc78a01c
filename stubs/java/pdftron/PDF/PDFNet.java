// Stand-in for PDFTron PDFNet's PDFNet (no rendering): nothing to load, and no key is checked (unlicensed keys run in demo mode).
package pdftron.PDF;

import android.content.Context;

import pdftron.Common.PDFNetException;

public class PDFNet {
    public static void initialize(Context context, int resourceId, String licenseKey) throws PDFNetException {
    }

    public static double getVersion() throws PDFNetException {
        return 6.0;
    }
}
