/*
 * Immutable records that carry mail accounts, server settings, folders, attachments, messages,
 * result pages, send results and drafts. The compact constructors of Part and Message turn a null
 * cid or html into an empty string, and their shorter constructors pass an empty string for that
 * field, so neither field is ever null. Message never changes in place: withFlags and preview each
 * build a new copy.
 */
package tech.calnolix.portal;

import java.util.List;

public final class MailData {
    private MailData() {
    }

    public record Account(
            String id,
            String name,
            String email,
            String protocol,
            Server incoming,
            Server smtp,
            String signature,
            String sent,
            String trash,
            boolean notifyMail
    ) {
    }

    /**
     * The fixed toString text keeps host, user and password out of any log or string that prints a
     * Server, while equals and hashCode still use all five components.
     */
    public record Server(String host, int port, String security, String user, String password) {
        @Override
        public String toString() {
            return "MailServer[private]";
        }
    }

    public record Folder(String name, String role) {
    }

    public record Part(String id, String name, String type, long size, byte[] data, String cid) {
        public Part(String id, String name, String type, long size, byte[] data) {
            this(id, name, type, size, data, "");
        }

        /**
         * The five-argument constructor also runs this normalisation, so cid is always non-null.
         */
        public Part {
            cid = cid == null ? "" : cid;
        }
    }

    public record Message(
            String id, String folder, String from, String replyTo, String to, String cc,
            String subject, long date, boolean read, boolean starred,
            String text, String messageId, String references, List<Part> parts, String html
    ) {
        public Message(
                String id, String folder, String from, String replyTo, String to, String cc,
                String subject, long date, boolean read, boolean starred,
                String text, String messageId, String references, List<Part> parts
        ) {
            this(id, folder, from, replyTo, to, cc, subject, date, read, starred, text, messageId,
                    references, parts, "");
        }

        public Message {
            html = html == null ? "" : html;
        }

        /**
         * Copies every field, html included, and changes only the read and starred flags.
         */
        Message withFlags(boolean read, boolean starred) {
            return new Message(id, folder, from, replyTo, to, cc, subject, date, read, starred,
                    text, messageId, references, parts, html);
        }

        /**
         * Cuts text to at most 4096 characters, so a 10,000-character body keeps its first 4096
         * and a 300-character body stays whole. It uses the constructor without html, so the
         * preview's html is empty.
         */
        Message preview() {
            var shortened = text.substring(0, Math.min(text.length(), 4096));
            return new Message(id, folder, from, replyTo, to, cc, subject, date, read, starred,
                    shortened, messageId, references, parts);
        }
    }

    public record Page(List<Message> messages, boolean more) {
    }

    public record Sent(String warning) {
    }

    public record Draft(
            String id, String to, String cc, String bcc, String subject,
            String text, String inReplyTo, String references, List<Part> parts
    ) {
    }
}
