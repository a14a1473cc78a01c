// Stand-in for PDFTron PDFNet's Matrix2D (no rendering): only the identity matrix is made here.
package pdftron.Common;

public class Matrix2D {
    public Matrix2D() throws PDFNetException {
    }
}
