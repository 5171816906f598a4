/*
 * Drives a paged mail reader over a Surface, fetching mailboxes, inbox pages and single messages
 * through NativeMobileApi and redrawing on each result. Every screen starts with reset, then asks
 * load to run the fetch and hand the value or the exception to a callback that draws the next
 * state. The mailboxes list is shared state: each successful fetch replaces it, and the controls
 * and picker read it. When independentMailboxList is false, the mailbox list arrives with each
 * inbox page; when true, it is fetched separately first.
 */
package tech.calnolix.portal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.regex.Pattern;

final class NativeMail {
    private static final int PAGE_SIZE = 20;
    private static final String TITLE = "Anima Mail";
    private final NativeMobileApi api;
    private final NativeMobileApi.Device computer;
    private final boolean independentMailboxList;
    private final Surface surface;
    /**
     * Lowercase 8-4-4-4-12 hex, the textual UUID layout; only workspace items whose id matches are
     * treated as mailboxes.
     */
    private static final Pattern ACCOUNT_ID =
            Pattern.compile("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}");
    /**
     * Starts empty and is replaced wholesale by each load; renderMailboxControls, mailbox and
     * renderPicker read whatever was stored last.
     */
    private List<NativeMobileApi.Mailbox> mailboxes = Collections.emptyList();

    NativeMail(NativeMobileApi api, NativeMobileApi.Device computer, boolean independentMailboxList,
               Surface surface) {
        this.api = api;
        this.computer = computer;
        this.independentMailboxList = independentMailboxList;
        this.surface = surface;
    }

    void show() {
        // Without a separate mailbox list, an empty id lets the inbox reply decide which mailbox
        // is first.
        if (!independentMailboxList) {
            showInbox("", 0);
            return;
        }
        surface.reset(TITLE);
        surface.load(() -> api.mailboxes(computer), response -> {
            mailboxes = response;
            // With an independent list the first mailbox returned is opened at offset 0; an empty
            // list shows the setup hint instead.
            if (response.isEmpty()) showEmpty();
            else showInbox(response.get(0).id(), 0);
        }, this::showFailure);
    }

    private void showInbox(String requestedMailbox, int offset) {
        surface.reset(TITLE);
        // Draws controls from the previously known mailboxes while the page loads; the success
        // path resets and redraws them from fresh data.
        renderMailboxControls(requestedMailbox);
        surface.load(() -> api.inbox(computer, requestedMailbox, offset), response -> {
            mailboxes = response.accounts();
            if (response.accounts().isEmpty()) {
                showEmpty();
                return;
            }
            // An empty request means the first account in the reply, as when show passes "".
            String mailboxId = requestedMailbox.isEmpty() ? response.accounts().get(0).id()
                    : requestedMailbox;
            surface.reset(TITLE);
            // A requested id missing from the fresh list shows a notice and the picker instead of
            // messages.
            if (mailbox(mailboxId) == null) {
                surface.text("Cette boîte a changé. Choisis une boîte pour continuer.", true);
                renderPicker();
                return;
            }
            renderMailboxControls(mailboxId);
            surface.action("Actualiser", false, () -> showInbox(mailboxId, offset));
            if (response.messages().isEmpty()) {
                surface.text("Aucun message dans la boîte de réception.", false);
            }
            for (NativeMobileApi.MailMessage message : response.messages()) {
                surface.item(subject(message), join(message.unread() ? "Non lu" : "",
                        message.from(), message.date()), () -> openMessage(mailboxId, offset, message.id()));
            }
            if (offset > 0) {
                // Going back steps by PAGE_SIZE and never below 0: offset 30 leads to 10, offset
                // 10 to 0.
                surface.action("Page précédente", false,
                        () -> showInbox(mailboxId, Math.max(0, offset - PAGE_SIZE)));
            }
            if (response.nextOffset() != null) {
                // Going forward uses the server's nextOffset rather than offset plus PAGE_SIZE.
                surface.action("Page suivante", false,
                        () -> showInbox(mailboxId, response.nextOffset()));
            }
        }, error -> {
            Runnable retry = () -> showInbox(requestedMailbox, offset);
            // This fallback runs only when the list comes with the inbox, no box was requested and
            // none are known yet. It reads the "mail" workspace items to rebuild a list, then
            // still shows the original error.
            if (!independentMailboxList && requestedMailbox.isEmpty() && mailboxes.isEmpty()) {
                surface.load(() -> api.workspace(computer, "mail", 0), imported -> {
                    List<NativeMobileApi.Mailbox> accounts = new ArrayList<>();
                    for (NativeMobileApi.WorkspaceItem item : imported.items()) {
                        // Only items marked as a configured account with a UUID-shaped id become
                        // mailboxes, named by the item title.
                        if ("Compte configuré".equals(item.status())
                                && ACCOUNT_ID.matcher(item.id()).matches()) {
                            accounts.add(new NativeMobileApi.Mailbox(item.id(), item.title()));
                        }
                    }
                    mailboxes = accounts;
                    // One recovered account draws its controls, several draw the picker, and none
                    // leaves only the error.
                    if (accounts.size() == 1) renderMailboxControls(accounts.get(0).id());
                    else if (accounts.size() > 1) renderPicker();
                    showFailure(error, retry);
                }, importError -> showFailure(error, retry));
            } else {
                showFailure(error, retry);
            }
        });
    }

    private void showEmpty() {
        surface.text("Ajoute une boîte IMAP dans Anima Mail sur le PC, puis actualise ici.", false);
        surface.action("Actualiser", false, this::show);
    }

    private void renderMailboxControls(String current) {
        // With no id and exactly one mailbox, that one is shown; otherwise the id is looked up,
        // and a null result draws no mailbox line.
        NativeMobileApi.Mailbox active = current.isEmpty() && mailboxes.size() == 1
                ? mailboxes.get(0) : mailbox(current);
        if (active != null) surface.item(active.name(), "Boîte de réception", null);
        // The switch action appears only when there is more than one mailbox to choose from.
        if (mailboxes.size() > 1) surface.action("Changer de boîte", false, this::showPicker);
        if (independentMailboxList) surface.action("Actualiser les comptes", false, this::show);
    }

    private NativeMobileApi.Mailbox mailbox(String id) {
        // Linear search by exact id; returns null when absent.
        for (NativeMobileApi.Mailbox mailbox : mailboxes) if (mailbox.id().equals(id)) return mailbox;
        return null;
    }

    private void showPicker() {
        surface.reset("Boîtes de réception");
        renderPicker();
    }

    private void renderPicker() {
        for (NativeMobileApi.Mailbox mailbox : mailboxes) {
            surface.item(mailbox.name(), "Ouvrir la boîte de réception",
                    () -> showInbox(mailbox.id(), 0));
        }
    }

    private void openMessage(String mailboxId, int offset, String messageId) {
        surface.reset("Message");
        // The back action is drawn before loading, so it is present whether the message loads or
        // fails, and returns to the same page offset.
        surface.action("Retour à la boîte", false, () -> showInbox(mailboxId, offset));
        surface.load(() -> api.mail(computer, mailboxId, messageId), message -> {
            surface.item(subject(message), join(message.from(), message.date()), null);
            surface.text(message.body().isEmpty() ? "Aucun texte dans ce message." : message.body(), false);
        }, error -> showFailure(error,
                () -> openMessage(mailboxId, offset, messageId)));
    }

    /**
     * Without an explicit retry, retrying restarts from show.
     */
    private void showFailure(Exception error) { showFailure(error, this::show); }

    private void showFailure(Exception error, Runnable retry) {
        // ApiException messages are shown as they are; any other exception, or one without a
        // message, gets the generic connection hint.
        if (error instanceof NativeMobileApi.ApiException && error.getMessage() != null) {
            surface.text(error.getMessage(), true);
        } else {
            surface.text("Le chargement a échoué. Vérifie la connexion à Anima Mail sur le PC, puis réessaie.", true);
        }
        surface.action("Réessayer", true, retry);
    }

    private static String subject(NativeMobileApi.MailMessage message) {
        return message.subject().isEmpty() ? "Sans objet" : message.subject();
    }

    /**
     * Skips empty parts and puts " · " between the rest: ("", "a", "b") gives "a · b", so read
     * messages simply omit the unread label.
     */
    private static String join(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) continue;
            if (builder.length() != 0) builder.append(" · ");
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * The screen the reader draws onto; callers pass a null item callback when the item has no
     * action.
     */
    interface Surface {
        void reset(String title);
        void text(String value, boolean error);
        void action(String label, boolean primary, Runnable callback);
        void item(String title, String detail, Runnable callback);
        <T> void load(Callable<T> source, Consumer<T> onSuccess, Consumer<Exception> onError);
    }
}
