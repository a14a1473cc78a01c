// Stand-in for PDFTron PDFNet's Action (no rendering): URI actions, kept as their action dictionary.
package pdftron.PDF;

import pdftron.Common.PDFNetException;
import pdftron.SDF.Obj;

public class Action {
    public static final int e_GoTo = 0;
    public static final int e_URI = 5;

    private final int mType;
    private final Obj mDict = new Obj(null);

    private Action(int type) {
        mType = type;
    }

    public static Action createURI(PDFDoc doc, String uri) throws PDFNetException {
        Action action = new Action(e_URI);
        action.mDict.putName("S", "URI");
        action.mDict.putString("URI", uri);
        return action;
    }

    public int getType() throws PDFNetException {
        return mType;
    }

    public Obj getSDFObj() {
        return mDict;
    }
}
