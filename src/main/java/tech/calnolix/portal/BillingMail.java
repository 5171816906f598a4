/*
 * Passes a generated PDF to the mail screen through one in-memory slot. compose checks the PDF and
 * inputs, stores a Pending draft under a random token, and starts MailActivity with that token as
 * EXTRA. The screen then calls take with the token and current account to claim the draft. The
 * slot holds one draft, so a new compose replaces any unclaimed one, and every access is
 * synchronized on the class.
 */
package tech.calnolix.portal;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.widget.Toast;

import java.util.Collections;
import java.util.UUID;

final class BillingMail {
    static final String EXTRA = "billingDraft";

    @SuppressWarnings("ArrayRecordComponent")
    record Pending(
            String token,
            String owner,
            String recipient,
            String subject,
            String body,
            String filename,
            byte[] pdf
    ) {
        Pending(
                String token,
                String owner,
                String recipient,
                String subject,
                String body,
                String filename,
                byte[] pdf
        ) {
            this.token = token;
            this.owner = owner;
            this.recipient = recipient;
            this.subject = subject;
            this.body = body;
            this.filename = filename;
            this.pdf = pdf;
        }

        public String body() { return body; }
        public String filename() { return filename; }
        public byte[] pdf() { return pdf; }
        public String token() { return token; }

        /**
         * Each call builds a new Draft and attachment Part with fresh random ids, appends the
         * signature directly to the body, and uses the PDF byte count as the part size.
         */
        MailData.Draft draft(String signature) {
            MailData.Part attachment = new MailData.Part(
                    UUID.randomUUID().toString(), filename, "application/pdf",
                    pdf.length, pdf);
            return new MailData.Draft(UUID.randomUUID().toString(), recipient, "", "",
                    subject, body + signature, "", "", Collections.singletonList(attachment));
        }
    }

    private static Pending pending;

    static synchronized Pending take(String token, String account) {
        Pending current = pending;
        // A token mismatch leaves the slot alone, but a match always empties it, even when the
        // account differs and null is returned, so a draft is claimed at most once.
        if (current == null || !current.token.equals(token)) return null;
        pending = null;
        return current.owner.equals(account) ? current : null;
    }

    static synchronized void clear() {
        pending = null;
    }

    static synchronized void compose(
            Activity activity, String recipient, String subject, String body,
            String filename, byte[] pdf) {
        String owner = MailAccess.identity(activity);
        if (owner.isEmpty() || activity.isFinishing() || activity.isDestroyed()) return;
        // 16777216 bytes is 16 MiB, and arrays under five bytes are rejected too.
        if (pdf == null || pdf.length < 5 || pdf.length > 16777216) {
            Toast.makeText(activity, "Le PDF est indisponible ou dépasse 16 Mio.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        String token = UUID.randomUUID().toString();
        // An invalid address becomes empty instead of failing, line breaks in the subject become
        // spaces, and slashes, backslashes and control characters in the filename become
        // underscores.
        String normalized = recipient == null ? "" : recipient.trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(normalized).matches()) normalized = "";
        pending = new Pending(token, owner, normalized,
                subject.replaceAll("[\\r\\n]", " "), body,
                filename.replaceAll("[\\\\/\\p{Cntrl}]", "_"), pdf);
        // The draft expires after fifteen minutes if the mail screen never claims it.
        new Handler(Looper.getMainLooper()).postDelayed(() -> take(token, owner), 15L * 60L * 1_000L);
        activity.startActivity(new Intent(activity, MailActivity.class)
                .putExtra(EXTRA, token));
    }
}
