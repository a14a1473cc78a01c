// Stand-in for PDFTron PDFNet's PDFNetException (no rendering).
package pdftron.Common;

public class PDFNetException extends Exception {
    public PDFNetException(String message) {
        super(message);
    }
}
