// Stand-in for PDFTron PDFNet's ElementWriter (no rendering, so no content is written).
package pdftron.PDF;

import pdftron.Common.PDFNetException;
import pdftron.SDF.Obj;

public class ElementWriter {
    public ElementWriter() throws PDFNetException {
    }

    public void begin(PDFDoc doc) throws PDFNetException {
    }

    public void begin(Page page) throws PDFNetException {
    }

    public void writeElement(Element element) throws PDFNetException {
    }

    public Obj end() throws PDFNetException {
        return new Obj(null);
    }

    public void destroy() throws PDFNetException {
    }
}
