// Stand-in for PDFTron PDFNet's PDFDoc (no rendering): reads a PDF file's pages and their sizes, saves pages as blank pages.
package pdftron.PDF;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import pdftron.Common.PDFNetException;

public class PDFDoc {
    private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)endobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIABOX = Pattern.compile("/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");
    private static final Pattern FIRST = Pattern.compile("/First\\s+(\\d+)");

    final List<Page> mPages = new ArrayList<Page>();
    final ReentrantLock mLock = new ReentrantLock();

    public PDFDoc() throws PDFNetException {
    }

    public PDFDoc(String path) throws PDFNetException {
        try {
            read(Files.readAllBytes(new File(path).toPath()));
        } catch (IOException e) {
            throw new PDFNetException(e.toString());
        }
    }

    public PDFDoc(InputStream stream) throws PDFNetException, IOException {
        read(stream.readAllBytes());
    }

    // A page is a "/Type /Page" object (also inside compressed object streams), sized by its MediaBox, else by the first
    // MediaBox of the file (inherited), else Letter.
    private void read(byte[] bytes) throws PDFNetException {
        String pdf = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!pdf.contains("%PDF-")) {
            throw new PDFNetException("not a PDF file");
        }
        Map<String, String> objects = new HashMap<String, String>(); // by number: an update replaces the object
        Matcher obj = OBJ.matcher(pdf);
        while (obj.find()) {
            objects.put(obj.group(1), obj.group(2));
            Matcher first = FIRST.matcher(obj.group(2));
            if (obj.group(2).contains("/ObjStm") && first.find()) {
                readObjectStream(obj.group(2), Integer.parseInt(first.group(1)), objects);
            }
        }
        double[] size = {612, 792};
        for (String o : objects.values()) {
            Matcher box = MEDIABOX.matcher(o);
            if (box.find()) {
                size = size(box);
                break;
            }
        }
        for (String o : objects.values()) {
            if (PAGE.matcher(o).find()) {
                Matcher box = MEDIABOX.matcher(o);
                double[] s = box.find() ? size(box) : size;
                mPages.add(new Page(s[0], s[1]));
            }
        }
    }

    // the stream holds pairs "number offset", then from byte "first" on the objects at those offsets
    private static void readObjectStream(String obj, int first, Map<String, String> objects) {
        String data = obj.substring(obj.indexOf("stream") + 6).replaceFirst("^\\r?\\n", "");
        try {
            String s = new String(new InflaterInputStream(new ByteArrayInputStream(data.getBytes(StandardCharsets.ISO_8859_1))).readAllBytes(),
                    StandardCharsets.ISO_8859_1);
            String[] header = s.substring(0, first).trim().split("\\s+");
            for (int k = 1; k < header.length; k += 2) {
                int end = k + 2 < header.length ? first + Integer.parseInt(header[k + 2]) : s.length();
                objects.put(header[k - 1], s.substring(first + Integer.parseInt(header[k]), end));
            }
        } catch (IOException e) {
            Log.w("PDFDoc", "unreadable object stream", e);
        }
    }

    private static double[] size(Matcher box) {
        return new double[] {Math.abs(Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1))),
                Math.abs(Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2)))};
    }

    public boolean initSecurityHandler() throws PDFNetException {
        return true;
    }

    public int getPageCount() throws PDFNetException {
        return mPages.size();
    }

    public Page getPage(int pageNumber) throws PDFNetException {
        if (pageNumber < 1 || pageNumber > mPages.size()) {
            throw new PDFNetException("no page " + pageNumber);
        }
        return mPages.get(pageNumber - 1);
    }

    // a new Letter page, not yet in the page sequence
    public Page pageCreate() throws PDFNetException {
        return new Page(612, 792);
    }

    public void pagePushBack(Page page) throws PDFNetException {
        mPages.add(page.copy());
    }

    // inserts before page insertBefore, or appends when it is 0 or past the last page
    public void insertPages(int insertBefore, PDFDoc src, int start, int end, int flag, Object progress) throws PDFNetException {
        List<Page> pages = new ArrayList<Page>();
        for (int i = start; i <= end; i++) {
            pages.add(src.getPage(i).copy());
        }
        mPages.addAll(insertBefore < 1 || insertBefore > mPages.size() ? mPages.size() : insertBefore - 1, pages);
    }

    // writes each page as a blank page of its size
    public void save(String path, long flags, Object progress) throws PDFNetException {
        int n = mPages.size();
        List<Integer> offsets = new ArrayList<Integer>();
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        offsets.add(pdf.length());
        pdf.append("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        offsets.add(pdf.length());
        pdf.append("2 0 obj\n<< /Type /Pages /Kids [");
        for (int i = 0; i < n; i++) {
            pdf.append(' ').append(i + 3).append(" 0 R");
        }
        pdf.append(" ] /Count ").append(n).append(" >>\nendobj\n");
        for (int i = 0; i < n; i++) {
            Page page = mPages.get(i);
            offsets.add(pdf.length());
            pdf.append(i + 3).append(" 0 obj\n<< /Type /Page /Parent 2 0 R /Resources << >> /MediaBox [0 0 ")
                    .append(page.mWidth).append(' ').append(page.mHeight).append("] >>\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(n + 3).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(n + 3).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        try {
            Files.write(new File(path).toPath(), pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            throw new PDFNetException(e.toString());
        }
    }

    public void close() throws PDFNetException {
        mPages.clear();
    }

    public void lock() throws PDFNetException {
        mLock.lock();
    }

    public void unlock() throws PDFNetException {
        mLock.unlock();
    }

    public boolean tryLock() throws PDFNetException {
        return mLock.tryLock();
    }
}
