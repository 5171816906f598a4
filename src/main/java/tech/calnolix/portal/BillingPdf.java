/*
 * Renders a Billing.Doc quote or invoice into PDF bytes, laying content out from the top with a
 * vertical cursor y. next opens each page and draws its header band and footer, and space starts a
 * new page when a block would pass BOTTOM. render fixes the order: party and date boxes, the
 * subject paragraph, the line table, totals with notes, then a signature box for quotes. All
 * drawing goes through one shared Paint, so every helper sets size, typeface and colour before it
 * draws.
 */
package tech.calnolix.portal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

final class BillingPdf {
	private static final int WHITE = 0xffffffff;
	private static final int INK = 0xff211c30;
	private static final int PLUM = 0xff582785;
	private static final int RULE = 0xffe4ddea;
	private static final int MUTED = 0xff554e65;
	private static final int PINK = 0xffefb5ef;
	private static final int TINT = 0xfff5f0fa;
	/**
	 * Horizontal content edges and the lowest y content may reach; the footer rule sits below, at
	 * 800.
	 */
	private static final int LEFT = 34, RIGHT = 561, BOTTOM = 785;
	/**
	 * Continuation pages start 38 points higher, at 84, because their header band is 65 tall
	 * instead of 103.
	 */
	private static final int START_AFTER_HEADER = 122;
	/**
	 * 14 points of row padding plus one 14-point row. Checking this before a chunk guarantees room
	 * for at least one row, so the row loop always advances.
	 */
	private static final int CHUNK_CONTINUATION_SPACE = 28;
	/**
	 * 20 for the heading plus room for a line beneath it, so a heading is not left alone at the
	 * bottom of a page.
	 */
	private static final int HEADING_RESERVE = 38;

	private final Billing.Doc doc;
	private final BillingPages writer;
	private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG
			| Paint.FILTER_BITMAP_FLAG);
	private Canvas canvas;
	private Bitmap logo;
	/**
	 * y is the cursor in points from the page top; pages counts started pages and is also the
	 * printed page number.
	 */
	private int y, pages;

	private BillingPdf(Billing.Doc document, BillingPages output) {
		doc = document;
		writer = output;
	}

	/**
	 * An absent or empty logo passes. Otherwise the bytes must be at most 1 MiB, and a bounds-only
	 * decode must report a positive size of at most 2048 pixels per side and a PNG, JPEG or WebP
	 * type.
	 */
	static void checkLogo(byte[] bytes) {
		if (bytes == null || bytes.length == 0) return;
		Billing.require(bytes.length <= 1048576, "Le logo doit peser au plus 1 Mio.");
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		Billing.require(options.outWidth > 0 && options.outHeight > 0
						&& options.outWidth <= 2048
						&& options.outHeight <= 2048
						&& Arrays.asList("image/png", "image/jpeg", "image/webp")
						.contains(options.outMimeType),
				"Choisissez un logo PNG, JPEG ou WebP de 2 048 pixels maximum.");
	}

	/**
	 * The nested finally recycles the logo bitmap even if closing the document throws, and it runs
	 * on validation or rendering failures too.
	 */
	static byte[] create(Billing.Doc document) throws IOException {
		BillingPages output = new BillingPages();
		BillingPdf renderer = new BillingPdf(document, output);
		try {
			if (document.company.logo != null && document.company.logo.length > 0) {
				checkLogo(document.company.logo);
				renderer.logo = BitmapFactory.decodeByteArray(
						document.company.logo, 0, document.company.logo.length);
				Billing.require(renderer.logo != null, "Le logo ne peut pas être lu.");
			}
			renderer.render();
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			output.writeTo(stream);
			return stream.toByteArray();
		} finally {
			try {
				output.close();
			} finally {
				if (renderer.logo != null) renderer.logo.recycle();
			}
		}
	}

	/**
	 * Reformats an ISO local date as day/month/year. Blank input gives an empty string, and
	 * unparsable text is returned unchanged.
	 */
	private static String date(String value) {
		if (Billing.clean(value).isEmpty()) return "";
		try {
			return LocalDate.parse(value).format(DateTimeFormatter.ofPattern(
					"dd/MM/yyyy", Locale.FRANCE));
		} catch (Exception ignored) {
			return value;
		}
	}

	/**
	 * Prints a decimal with a French comma and no trailing zeros: 2.50 gives "2,5", and 10.00
	 * gives "10" because toPlainString expands the 1E+1 form.
	 */
	private static String number(BigDecimal value) {
		return value.stripTrailingZeros().toPlainString().replace('.', ',');
	}

	/**
	 * Returns an empty string when the value is blank, so join drops the whole labelled row.
	 */
	private static String label(String name, String value) {
		return Billing.clean(value).isEmpty() ? "" : name + "  ·  " + value;
	}

	/**
	 * Keeps only the non-blank values, cleaned and joined with newlines.
	 */
	private static String join(String... values) {
		StringJoiner result = new StringJoiner("\n");
		for (String value : values) {
			if (!Billing.clean(value).isEmpty()) result.add(Billing.clean(value));
		}
		return result.toString();
	}

	private void font(float size, boolean strong, int color) {
		pen.setTextSize(size);
		pen.setTypeface(strong ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		pen.setColor(color);
	}

	private void box(float left, float top, float right, float bottom, int color, float radius) {
		pen.setColor(color);
		canvas.drawRoundRect(left, top, right, bottom, radius, radius, pen);
	}

	private void draw(String value, float x, float y, float size, boolean strong,
	                  int color, boolean rightAligned) {
		font(size, strong, color);
		pen.setTextAlign(rightAligned ? Paint.Align.RIGHT : Paint.Align.LEFT);
		canvas.drawText(value, x, y, pen);
	}

	/**
	 * Shrinks the font in proportion to the overflow, but never below 6, and truncates with an
	 * ellipsis if the text still overflows. Example: text 300 wide at size 10 in a width of 150
	 * asks for size 5, which is clamped to 6; at 6 it is about 180 wide, so it is cut to fit 150
	 * minus the ellipsis.
	 */
	private void fit(String value, float x, float y, int width, float size, boolean strong,
	                 int color, boolean rightAligned) {
		String text = value.replace('\n', ' ');
		font(size, strong, color);
		float effective = BillingPages.width(pen, text) > width ? Math.max(6f,
				size * width / BillingPages.width(pen, text)) : size;
		font(effective, strong, color);
		if (BillingPages.width(pen, text) > width) {
			int count = BillingPages.fit(pen, text, width - BillingPages.width(pen, "…"));
			text = text.substring(0, count) + "…";
		}
		draw(text, x, y, effective, strong, color, rightAligned);
	}

	/**
	 * Each newline-separated paragraph yields at least one line, and blank paragraphs give empty
	 * lines. breakText gives how many characters fit. The cut moves back to the last space at or
	 * before that point, and it always takes at least one code point so an over-wide glyph cannot
	 * loop forever.
	 */
	private List<String> wrap(String value, int width, float size, boolean strong) {
		font(size, strong, INK);
		List<String> result = new ArrayList<>();
		for (String paragraph : Billing.clean(value).split("\n", -1)) {
			String remaining = paragraph.trim();
			if (remaining.isEmpty()) result.add("");
			while (!remaining.isEmpty()) {
				int cut = BillingPages.fit(pen, remaining, width);
				if (cut <= 0) cut = Character.charCount(remaining.codePointAt(0));
				if (cut < remaining.length()) {
					int space = remaining.lastIndexOf(' ', cut);
					if (space > 0) cut = space;
					// Moves a cut that would fall between a surrogate pair past the low half, so
					// the pair stays on this line.
					if (Character.isLowSurrogate(remaining.charAt(cut))) cut++;
				}
				result.add(remaining.substring(0, cut).trim());
				remaining = remaining.substring(cut).trim();
			}
		}
		return result;
	}

	/**
	 * Stops past 120 pages. The first page gets a taller band with the logo and larger title, and
	 * every page gets a 3-point accent stripe under the band and a footer with company, reference
	 * and page number.
	 */
	private void next() {
		Billing.require(pages < 120, "Le document dépasse 120 pages. Réduisez les descriptions.");
		canvas = writer.start(++pages);
		boolean first = pages == 1;
		box(0, 0, 595, first ? 103 : 65, INK, 0);
		box(0, first ? 100 : 62, 595, first ? 103 : 65, 0xffbe76db, 0);
		int text = LEFT;
		if (first && logo != null) {
			box(LEFT, 19, 110, 82, WHITE, 7);
			// Scales the logo to fit 64 × 51 while keeping its aspect ratio, then centres it on
			// (72, 50.5), the centre of the white box from 34 to 110 and 19 to 82.
			float scale = Math.min(64f / logo.getWidth(), 51f / logo.getHeight());
			float width = logo.getWidth() * scale;
			float height = logo.getHeight() * scale;
			float left = 72 - width / 2;
			float top = 50.5f - height / 2;
			canvas.drawBitmap(logo, null, new RectF(left, top, left + width, top + height), pen);
			// The company name then starts right of the logo box, and its width 373 - text keeps
			// it clear of the right-aligned title.
			text = 123;
		}
		fit(doc.company.name.isEmpty() ? "Mon entreprise" : doc.company.name, text,
				first ? 56 : 37, 373 - text, first ? 18 : 13, true, WHITE, false);
		draw(doc.invoice ? "FACTURE" : "DEVIS", RIGHT, first ? 49 : 26,
				first ? 24 : 13, true, WHITE, true);
		draw(reference(), RIGHT, first ? 71 : 44, 10, true, PINK, true);
		box(LEFT, 800, RIGHT, 801, RULE, 0);
		fit(doc.company.name, LEFT, 818, 255, 8, false, MUTED, false);
		draw(reference() + "     /     Page " + pages, RIGHT, 818, 8, true, PLUM, true);
		y = first ? START_AFTER_HEADER : START_AFTER_HEADER - 38;
	}

	private String reference() {
		return doc.number.isEmpty() ? "BROUILLON  /  NON ÉMIS" : doc.number;
	}

	private void space(int height) {
		if (y + height > BOTTOM) next();
	}

	/**
	 * Draws the heading only when at least HEADING_RESERVE points remain on the page; otherwise it
	 * starts a new page first.
	 */
	private void heading(String value) {
		space(HEADING_RESERVE);
		draw(value, LEFT, y + 11, 10, true, PLUM, false);
		y += 20;
	}

	/**
	 * Blank text draws nothing. The space check keeps the title with up to five lines, and any
	 * overflow repeats the title with "SUITE" on the next page.
	 */
	private void paragraph(String title, String text) {
		if (Billing.clean(text).isEmpty()) return;
		List<String> lines = wrap(text, 527, 10, false);
		space(20 + Math.min(5, lines.size()) * 14);
		heading(title);
		for (String line : lines) {
			if (y + 14 > BOTTOM) {
				next();
				heading(title + "  /  SUITE");
			}
			draw(line, LEFT, y + 10, 10, false, INK, false);
			y += 14;
		}
		y += 12;
	}

	/**
	 * Two 257-wide boxes at LEFT and LEFT + 270 end exactly at RIGHT. Rows are drawn in chunks,
	 * and space(70) leaves room for at least two rows (70 - 42 header and padding = 28), so each
	 * pass advances.
	 */
	private void pair(String leftTitle, String leftText, String rightTitle, String rightText) {
		final int width = 228;
		final int x = LEFT;
		final int gap = 270;
		List<String> left = wrap(leftText, width, 10, false);
		List<String> right = wrap(rightText, width, 10, false);
		int start = 0;
		int total = Math.max(left.size(), right.size());
		while (start < total) {
			space(70);
			int remaining = total - start;
			// Caps the rows of this chunk to the rows left and to what fits below y after the
			// 42-point box header.
			int capacity = Math.min(remaining, (BOTTOM - y - 42) / 14);
			int height = 42 + capacity * 14;
			for (int i = 0; i < 2; i++) {
				int column = x + i * gap;
				box(column, y, column + 257, y + height, i == 0 ? 0xfff7f6f9 : TINT, 7);
				draw(i == 0 ? leftTitle : rightTitle, column + 13, y + 19, 9, true, PLUM, false);
				List<String> source = i == 0 ? left : right;
				for (int row = 0; row < capacity && start + row < source.size(); row++) {
					draw(source.get(start + row), column + 13, y + 38 + row * 14,
							10, false, INK, false);
				}
			}
			y += height + 14;
			start += capacity;
		}
	}

	/**
	 * Column x positions here match the values that line uses for its cells. The 56 reserve keeps
	 * the head with at least one item row.
	 */
	private void tableHead() {
		space(56);
		box(LEFT, y, RIGHT, y + 26, INK, 4);
		draw("PRESTATION", 44, y + 17, 8, true, WHITE, false);
		draw("QTÉ", 307, y + 17, 8, true, WHITE, true);
		draw("UNITÉ", 319, y + 17, 8, true, WHITE, false);
		draw("P.U. HT", 415, y + 17, 8, true, WHITE, true);
		draw("TVA", 458, y + 17, 8, true, WHITE, true);
		draw("TOTAL HT", 551, y + 17, 8, true, WHITE, true);
		y += 26;
	}

	/**
	 * Descriptions wrap at 197 and units at 36. A new page, with the table head redrawn, is
	 * started before an item whose first eight rows would not fit. Quantities, prices and totals
	 * print only beside the first chunk, and odd indexes (the second, fourth … items) get a tinted
	 * band.
	 */
	private void line(Billing.Line item, int number) {
		List<String> labels = wrap(item.description, 197, 10, false);
		List<String> units = wrap(item.unit, 36, 9, false);
		int pending = Math.max(labels.size(), units.size());
		if (y + 14 + Math.min(pending, 8) * 14 > BOTTOM) {
			next();
			tableHead();
		}
		for (int row = 0; row < pending; ) {
			if (y + CHUNK_CONTINUATION_SPACE > BOTTOM) {
				next();
				tableHead();
			}
			int capacity = Math.min(pending - row, (BOTTOM - 14 - y) / 14);
			int height = 14 + capacity * 14;
			if (number % 2 == 1) box(LEFT, y, RIGHT, y + height, 0xfffaf8fc, 0);
			for (int visible = 0; visible < capacity; visible++) {
				int source = row + visible;
				if (source < labels.size()) {
					draw(labels.get(source), 44, y + 17 + visible * 14, 10, false, INK, false);
				}
				if (source < units.size()) {
					draw(units.get(source), 319, y + 17 + visible * 14, 9, false, MUTED, false);
				}
			}
			if (row == 0) {
				fit(number(Billing.decimal(item.quantity, "la quantité")), 307, y + 17, 57, 9, false, INK, true);
				fit(number(Billing.decimal(item.price, "le prix")) + " €", 415, y + 17, 56, 9, false, INK, true);
				fit(number(Billing.rate(item)) + " %", 458, y + 17, 37, 9, false, INK, true);
				fit(Billing.money(Billing.amount(item)), 551, y + 17, 85, 10, true, INK, true);
			}
			y += height;
			// A 1-point rule drawn inside the bottom of each chunk separates rows.
			box(LEFT, y - 1, RIGHT, y, RULE, 0);
			row += capacity;
		}
	}

	/**
	 * The emphasized row is a 33-point plum bar from x 238 with white text; plain rows are 23
	 * points tall.
	 */
	private void total(String label, BigDecimal value, boolean emphasized) {
		int height = emphasized ? 33 : 23;
		space(height);
		if (emphasized) box(238, y, RIGHT, y + height, PLUM, 5);
		int textY = y + (emphasized ? 22 : 15);
		int color = emphasized ? WHITE : INK;
		draw(label, 250, textY, emphasized ? 12 : 10, true, color, false);
		fit(Billing.money(value), 550, textY, 175, emphasized ? 14 : 11, true, color, true);
		y += height;
	}

	/**
	 * The first reserve tries to keep the totals block together, at 104 plus 23 per VAT rate,
	 * capped at 240. The later reserve covers the remaining rows: 23 + 33 = 56 when unpaid, 23 × 3
	 * + 33 = 102 when paid. A positive paid amount on an invoice moves the highlight from TTC to
	 * the net amount due.
	 */
	private void amounts() {
		Billing.Totals totals = Billing.totals(doc.lines);
		Map<BigDecimal, BigDecimal> bases = Billing.bases(doc.lines);
		y += 13;
		boolean settled = doc.invoice && Billing.paid(doc).signum() > 0;
		space(Math.min(240, 104 + bases.size() * 23));
		total("Total HT", totals.ht(), false);
		for (Map.Entry<BigDecimal, BigDecimal> base : bases.entrySet()) {
			space(24);
			fit("TVA " + number(base.getKey()) + " % sur " + Billing.money(base.getValue())
					+ " HT", 250, y + 15, 186, 9, false, MUTED, false);
			fit(Billing.money(totals.taxes().get(base.getKey())), 550, y + 15, 106,
					10, false, INK, true);
			y += 23;
		}
		space(settled ? 108 : 65);
		total("Total TVA", totals.vat(), false);
		total("Total TTC", totals.ttc(), !settled);
		if (settled) {
			total("Déjà réglé", Billing.paid(doc), false);
			total("Net à payer", totals.ttc().subtract(Billing.paid(doc)), true);
		}
		y += 16;
	}

	/**
	 * The 40 € recovery fee line is added only for invoices to professional clients. start is set
	 * 13 below y, matching the offset amounts adds, so side notes align with the first total row.
	 */
	private void details(Billing.Company company, Billing.Client client) {
		String fee = doc.invoice && client.professional
				? "En cas de retard de paiement, indemnité forfaitaire pour frais de recouvrement de 40 € (client professionnel)."
				: "";
		List<Note> optional = new ArrayList<>(Arrays.asList(new Note("RÉGIME DE TVA", company.vatExemption),
				new Note("PRÉCISIONS", doc.notes),
				new Note("GESTION DES DÉCHETS", doc.waste),
				new Note("CONDITIONS DE RÈGLEMENT", join(doc.terms, fee)),
				new Note("COORDONNÉES BANCAIRES", company.bank),
				new Note("ASSURANCE", company.insurance),
				new Note("MENTIONS DE L’ENTREPRISE", company.legal)));
		optional.removeIf(note -> Billing.clean(note.body()).isEmpty());
		int start = y + 13, pageBefore = pages;
		amounts();
		// Notes that fit in the left column beside the totals are drawn there; the rest follow below.
		if (pages == pageBefore) {
			for (Iterator<Note> iterator = optional.iterator(); iterator.hasNext(); ) {
				Note note = iterator.next();
				List<String> lines = wrap(note.body(), 182, 9, false);
				// A note goes beside the totals only if it ends above the bottom of the totals
				// block. Iteration continues past a note that does not fit, so a later, shorter
				// note can still be placed there while earlier ones go below.
				if (start + 17 + 9 + lines.size() * 13 <= y) {
					draw(note.title(), LEFT, start + 10, 9, true, PLUM, false);
					int noteY = start + 17;
					for (String line : lines) {
						draw(line, LEFT, noteY + 9, 9, false, INK, false);
						noteY += 13;
					}
					start = noteY + 9;
					iterator.remove();
				}
			}
		}
		for (Note note : optional) paragraph(note.title(), note.body());
	}

	private void render() {
		next();
		Billing.Company company = doc.company;
		Billing.Client client = doc.client;
		pair("ENTREPRISE", join(company.name, company.address, company.email,
				company.phone, label("SIREN / SIRET", company.siret),
				label("TVA", company.vatId)), "CLIENT", join(client.name, client.address,
				client.email, client.phone, label("SIREN / SIRET", client.siret)));
		pair("DATES ET RÉFÉRENCES", join(label("Émis le", date(doc.date)), label(doc.invoice
						? "Échéance" : "Valable jusqu’au", date(doc.due)),
				label("Devis associé", doc.source), label("Commande", doc.order)),
				"INTERVENTION", join(doc.site.isEmpty() ? "Adresse de facturation" : doc.site,
						label("Prestation", date(doc.serviceDate)),
						label("Durée / délai", doc.duration)));
		paragraph("OBJET", doc.title);
		tableHead();
		int number = 0;
		for (Billing.Line item : doc.lines) line(item, number++);
		details(company, client);
		// Only quotes get the 98-point acceptance box, and it is kept whole on one page.
		if (!doc.invoice) {
			space(100);
			box(LEFT, y, RIGHT, y + 98, TINT, 7);
			draw("BON POUR ACCORD", LEFT + 14, y + 21, 10, true, PLUM, false);
			draw("Date, nom et signature du client", LEFT + 14, y + 38, 10, false, INK, false);
		}
	}

	private record Note(String title, String body) {}
}
