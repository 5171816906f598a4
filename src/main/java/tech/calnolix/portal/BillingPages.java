/*
 * Wraps a PdfDocument so callers only ask for pages. start finishes any open page and opens a 595
 * × 842 point (A4) page, and writeTo and close also finish the open page first, because
 * PdfDocument needs a page finished before another starts or the document is written.
 */
package tech.calnolix.portal;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

final class BillingPages implements Closeable {
	private final PdfDocument document = new PdfDocument();
	private PdfDocument.Page page;

	static float width(Paint paint, String text) { return paint.measureText(text); }
	static int fit(Paint paint, String text, float maximum) {
		return paint.breakText(text, true, maximum, null);
	}

	Canvas start(int number) {
		finish();
		page = document.startPage(new PdfDocument.PageInfo.Builder(595, 842, number).create());
		return page.getCanvas();
	}

	private void finish() {
		if (page != null) {
			document.finishPage(page);
			page = null;
		}
	}
	void writeTo(OutputStream stream) throws IOException {
		finish();
		document.writeTo(stream);
	}
	@Override public void close() {
		finish();
		document.close();
	}
}
