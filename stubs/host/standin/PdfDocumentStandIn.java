/*
 * Stand-in for the device's PDF renderer behind android.graphics.pdf.PdfDocument, whose natives
 * Robolectric lacks (its constructor leaves the document closed): a Robolectric shadow that draws each
 * page on a white bitmap canvas of the page's size and writes the finished pages as a plain PDF 1.4
 * file, each page holding its bitmap as one Flate-compressed RGB image.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class PdfDocumentStandIn {
    @RealObject private PdfDocument real;
    private final List<Bitmap> pages = new ArrayList<>();
    private Bitmap current;

    /**
     * No check is made here that the document is open or that the previous page was finished,
     * unlike Android, which throws IllegalStateException in both cases; a page started before the
     * last one is finished replaces that page's bitmap.
     */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        current = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        current.eraseColor(0xffffffff);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(current)),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        // The page argument is ignored: the bitmap of the page started last is kept, and a page
        // that is not the current one is not refused, whereas Android throws IllegalStateException
        // for it.
        pages.add(current);
        current = null;
    }

    @Implementation
    protected void close() {
        pages.clear();
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(real, "mCloseGuard"), "close");
    }

    /** Objects 1 and 2 are the catalog and the page tree; page n takes objects 3n, 3n+1 (content) and 3n+2 (image). */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int n = 1; n <= pages.size(); n++) kids.append(3 * n).append(" 0 R ");
        write(file, "%PDF-1.4\n");
        object(file, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
        object(file, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>", null);
        for (int n = 1; n <= pages.size(); n++) {
            Bitmap page = pages.get(n - 1);
            int width = page.getWidth(), height = page.getHeight();
            object(file, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] /Contents "
                    + (3 * n + 1) + " 0 R /Resources << /XObject << /P " + (3 * n + 2) + " 0 R >> >> >>", null);
            byte[] content = ("q " + width + " 0 0 " + height + " 0 0 cm /P Do Q").getBytes(StandardCharsets.US_ASCII);
            object(file, offsets, "<< /Length " + content.length + " >>", content);
            int[] pixels = new int[width * height];
            page.getPixels(pixels, 0, width, 0, 0, width, height);
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (DeflaterOutputStream rgb = new DeflaterOutputStream(packed)) {
                for (int pixel : pixels) { rgb.write(pixel >> 16); rgb.write(pixel >> 8); rgb.write(pixel); }
            }
            object(file, offsets, "<< /Type /XObject /Subtype /Image /Width " + width + " /Height " + height
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + packed.size() + " >>",
                    packed.toByteArray());
        }
        int xref = file.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) table.append(String.format("%010d 00000 n \n", offset));
        write(file, table + "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        file.writeTo(out);
    }

    private static void object(ByteArrayOutputStream file, List<Integer> offsets, String head, byte[] stream) throws IOException {
        offsets.add(file.size());
        write(file, offsets.size() + " 0 obj\n" + head + "\n");
        if (stream != null) { write(file, "stream\n"); file.write(stream); write(file, "\nendstream\n"); }
        write(file, "endobj\n");
    }

    private static void write(ByteArrayOutputStream file, String text) throws IOException {
        file.write(text.getBytes(StandardCharsets.US_ASCII));
    }
}
