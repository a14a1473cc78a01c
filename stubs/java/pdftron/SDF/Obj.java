// Stand-in for PDFTron PDFNet's SDF.Obj (no rendering): a dictionary of named entries, or a text value.
package pdftron.SDF;

import java.util.HashMap;
import java.util.Map;

import pdftron.Common.PDFNetException;

public class Obj {
    private final Map<String, Obj> mDict = new HashMap<String, Obj>();
    private final String mText;

    public Obj(String text) {
        mText = text;
    }

    public Obj findObj(String key) throws PDFNetException {
        return mDict.get(key);
    }

    public String getAsPDFText() throws PDFNetException {
        if (mText == null) throw new PDFNetException("not a text object");
        return mText;
    }

    public Obj putString(String key, String value) {
        Obj o = new Obj(value);
        mDict.put(key, o);
        return o;
    }

    public Obj putName(String key, String name) throws PDFNetException {
        return putString(key, name);
    }

    /**
     * Here the rectangle becomes one bracketed text string; PDFNet stores it as an array of four
     * numbers.
     */
    public Obj putRect(String key, double x1, double y1, double x2, double y2) throws PDFNetException {
        Obj o = new Obj("[" + x1 + " " + y1 + " " + x2 + " " + y2 + "]");
        mDict.put(key, o);
        return o;
    }
}
