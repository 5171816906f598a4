/*
 * Builds and drives the screens for listing, inspecting, creating and re-binding assistants stored
 * on a PC, using plain Android views placed into a host Panel. Every screen is rebuilt from
 * scratch and handed to panel.render, and remote work goes through panel.load, whose callbacks
 * render the next screen. A mutable Form carries the creation or edit state between these
 * rebuilds; start fetches the PC's editor options into it, edit renders it, and submit validates
 * it before send and save pass it to the Gateway. A pending save yields a request id that verify
 * can later resume until a profile or an error comes back.
 */
package tech.calnolix.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import tech.calnolix.portal.NativeMobileApi.Binding;
import tech.calnolix.portal.NativeMobileApi.Editor;
import tech.calnolix.portal.NativeMobileApi.Page;
import tech.calnolix.portal.NativeMobileApi.Profile;

final class NativeAssistants {

    /**
     * Remote operations on the PC's assistant store; every screen here reaches the PC only through
     * this interface, passing an empty id to editor when no existing assistant is being edited.
     */
    interface Gateway {

        boolean canCustomize();

        /**
         * Returns one page starting at offset; its nextOffset is null on the last page, which is
         * what hides the "next" buttons in renderTeam and members.
         */
        Page<Profile> list(int offset) throws IOException;

        NativeMobileApi.Editor editor(String id) throws IOException;

        Profile create(Draft draft) throws IOException;

        /**
         * Used whenever editor options were loaded; draft is null for an existing assistant, so
         * only the binding is sent in that case.
         */
        Profile save(Draft draft, Binding binding) throws IOException;

        Profile resume(String requestId) throws IOException;
    }

    /**
     * Host surface: render replaces the visible screen, and load runs work and hands its result to
     * success or a string to error.
     */
    interface Panel {

        void render(String title, View content);

        <T> void load(
                Callable<T> work,
                Consumer<T> success,
                Consumer<String> error
        );

        void saved(Profile assistant);

        void choose(Profile assistant);
    }

    /**
     * Immutable payload for creating an assistant, built only by submit after trimming and
     * byte-size checks; goals holds non-blank lines and capabilities holds only the priorities the
     * user actually moved.
     */
    record Draft(
            String name,
            String role,
            String instructions,
            String appearance,
            String description,
            String specialty,
            String tone,
            String autonomy,
            boolean noQuestions,
            List<String> goals,
            Map<String, Integer> capabilities
    ) {
    }

    /**
     * Sections of the creation form; the order of values() is the order of the tab row, and the
     * title is the visible button text.
     */
    private enum Tab {
        IDENTITY("Identité"),
        APPEARANCE("Apparence"),
        SPECIALTY("Spécialité"),
        INSTRUCTIONS("Consignes");

        final String title;

        Tab(String title) {
            this.title = title;
        }
    }

    /**
     * Mutable state shared by every rebuild of one creation or edit session; an empty id means a
     * new assistant, while a non-empty id restricts editing to the provider, account and team
     * binding.
     */
    private static final class Form {

        final boolean manager;
        String id = "";
        /**
         * Null until start loads editor options; while null, send calls create instead of save and
         * submit skips the binding check.
         */
        Editor editor;
        String provider = "";
        String account = "";
        /**
         * Insertion-ordered set, so repeated checks of the same agent never duplicate an id and
         * the order of selection is kept when sent.
         */
        final LinkedHashSet<String> members = new LinkedHashSet<>();
        /**
         * Only when this is true does send include the member list, so an untouched team is not
         * sent at all.
         */
        boolean teamChanged;
        String name = "";
        String description = "";
        String specialty;
        String appearance;
        String tone = "professional";
        String autonomy = "balanced";
        boolean noQuestions;
        String instructions = "";
        String goals = "";
        /**
         * Holds only capabilities whose slider the user moved; the others fall back to the
         * specialty's recommended value when shown and are absent from the Draft.
         */
        final Map<String, Integer> priorities = new LinkedHashMap<>();
        Tab tab = Tab.IDENTITY;

        /**
         * An empty appearance picks a default portrait by role, and the description starts as the
         * default text of the role's default specialty, which specialtyFields later compares
         * against.
         */
        Form(boolean manager, String appearance) {
            this.manager = manager;
            specialty = manager ? "project-management" : "general";
            this.appearance = appearance.isEmpty()
                    ? (manager ? "manager-aurea" : "nova")
                    : appearance;
            description = NativeAssistantCatalog.specialty(specialty).description();
        }
    }

    private final Activity activity;
    private final Panel panel;
    private final Gateway gateway;

    NativeAssistants(Activity activity, Panel panel, Gateway gateway) {
        this.activity = activity;
        this.panel = panel;
        this.gateway = gateway;
    }

    /**
     * Opens the team list with no preloaded assistants, so the first frame shows only the create
     * buttons until page 0 arrives.
     */
    void show() {
        show(null, true);
    }

    /**
     * Renders the given list at once, then reloads page 0 from the gateway and re-renders with the
     * fresh page; a null list renders no cards and no refresh button.
     */
    void show(List<Profile> initialAssistants, boolean initialError) {
        teamPage(0, new ArrayList<>(), initialAssistants);
    }


    /**
     * Shows a waiting screen with retry and back buttons first, then asks the gateway for editor
     * options; this runs both for new forms and for reloading an existing one, and each run
     * overwrites provider, account and members from the PC's stored binding.
     */
    private void start(Form form) {
        LinearLayout content = NativeChrome.stack(activity);
        append(content, title("Connexion à l’équipe du PC"), 12);
        append(content, copy("Je récupère les fournisseurs et les comptes disponibles sur cet ordinateur."), 8);
        append(content, button("Réessayer", false, () -> start(form)), 10);
        append(content, button("Retour à mon équipe", false, this::show), 8);
        panel.render("Équipe IA", content);
        panel.load(
                () -> {
                    // Only failures that NativeMobileApi.olderAssistantApi recognises become a
                    // null result; all other failures propagate to panel.load unchanged.
                    try {
                        return gateway.editor(form.id);
                    } catch (NativeMobileApi.ApiException failure) {
                        if (NativeMobileApi.olderAssistantApi(failure)) {
                            return null;
                        }
                        throw failure;
                    }
                },
                editor -> {
                    // A null editor means the PC cannot supply provider choices; new forms may
                    // still be created with the PC's current settings, but existing ones can only
                    // go back.
                    if (editor == null) {
                        LinearLayout fallback = NativeChrome.stack(activity);
                        append(
                                fallback,
                                copy("Installe Anima Business 0.2.55 ou une version plus récente sur le PC pour choisir le fournisseur, le compte IA et les membres d’une équipe."),
                                12
                        );
                        if (form.id.isEmpty()) {
                            append(fallback, button("Créer avec les réglages actuels du PC", false, () -> edit(form, "")), 12);
                        }
                        append(fallback, button("Retour à mon équipe", false, this::show), 8);
                        panel.render("Mise à jour du PC", fallback);
                        return;
                    }
                    form.editor = editor;
                    NativeMobileApi.Binding binding = editor.profile();
                    // A stored binding wins over anything picked earlier, and teamChanged is reset
                    // so members are not resent unless the user edits the team again.
                    if (binding != null) {
                        form.provider = binding.provider();
                        form.account = binding.accountId();
                        form.members.clear();
                        form.teamChanged = false;
                        if (binding.members() != null) form.members.addAll(binding.members());
                    } else if (form.provider.isEmpty()) {
                        for (NativeMobileApi.Provider provider : editor.providers()) {
                            if (provider.available()) {
                                chooseProvider(form, provider);
                                break;
                            }
                        }
                    }
                    edit(form, "");
                },
                null
        );
    }

    /**
     * Switching provider always resets the account to that provider's first account, or to an
     * empty string when it has none.
     */
    private static void chooseProvider(Form form, NativeMobileApi.Provider provider) {
        form.provider = provider.id();
        form.account = provider.accounts().isEmpty() ? "" : provider.accounts().get(0).id();
    }

    /**
     * Returns null when options are not loaded or when the form's provider id is not among the
     * listed providers.
     */
    private NativeMobileApi.Provider selected(Form form) {
        if (form.editor == null) return null;
        for (NativeMobileApi.Provider provider : form.editor.providers()) {
            if (provider.id().equals(form.provider)) return provider;
        }
        return null;
    }

    /**
     * An unavailable or missing provider never validates; a provider without accounts accepts only
     * an empty account, and otherwise the account id must match one listed. For example, provider
     * with accounts a1 and a2 and account "a3" returns false.
     */
    private static boolean validAccount(NativeMobileApi.Provider provider, String account) {
        if (provider == null || !provider.available()) return false;
        if (provider.accounts().isEmpty()) return account.isEmpty();
        for (NativeMobileApi.AiAccount candidate : provider.accounts()) {
            if (candidate.id().equals(account)) return true;
        }
        return false;
    }

    // A binding already stored on the PC stays allowed even when its account is currently unavailable.
    private boolean bindingAllowed(Form form) {
        // The fallback needs the provider to still be listed and both the stored provider and
        // account ids to equal the form's exactly.
        NativeMobileApi.Provider provider = selected(form);
        if (validAccount(provider, form.account)) return true;
        NativeMobileApi.Binding binding = form.editor == null ? null : form.editor.profile();
        return binding != null
                && provider != null
                && binding.provider().equals(form.provider)
                && binding.accountId().equals(form.account);
    }

    /**
     * Adds the provider picker, account picker, validity warning, reload button and, for managers,
     * the team button; nothing is added before editor options are loaded.
     */
    private void providers(LinearLayout content, Form form) {
        if (form.editor == null) return;
        append(content, title("Intelligence et compte du PC"), 15);
        append(content, copy("Les réponses et les actions s’exécutent sur l’ordinateur choisi. Pour ajouter un compte, connecte-le dans Anima Business sur ce PC."), 6);
        NativeMobileApi.Provider selected = selected(form);
        List<NativeMobileApi.Provider> providers = form.editor.providers();
        if (!providers.isEmpty()) {
            append(content, button("Fournisseur · " + (selected == null ? "Choisir" : selected.label()), false, () -> {
                String[] labels = new String[providers.size()];
                // Stays -1 when the current provider is not in the list, which opens the dialog
                // with no row checked; unavailable providers remain selectable but are labelled.
                int selectedIndex = -1;
                for (int index = 0; index < providers.size(); index++) {
                    NativeMobileApi.Provider item = providers.get(index);
                    labels[index] = item.label() + (item.available() ? "" : " · indisponible sur ce PC");
                    if (item == selected) selectedIndex = index;
                }
                new AlertDialog.Builder(activity)
                        .setTitle("Fournisseur sur l’ordinateur")
                        .setSingleChoiceItems(labels, selectedIndex, (dialog, index) -> {
                            NativeMobileApi.Provider provider = providers.get(index);
                            dialog.dismiss();
                            // Re-picking the current provider keeps the chosen account; any other
                            // provider resets it through chooseProvider.
                            if (!provider.id().equals(form.provider)) chooseProvider(form, provider);
                            edit(form, "");
                        })
                        .setNegativeButton("Annuler", null)
                        .show();
            }), 10);
        }
        // The account picker appears only when the selected provider lists accounts; checked is
        // copied into an effectively final local so the button lambda can capture it.
        if (selected != null && !selected.accounts().isEmpty()) {
            List<NativeMobileApi.AiAccount> accounts = selected.accounts();
            String[] labels = new String[accounts.size()];
            int selectedIndex = -1;
            for (int index = 0; index < accounts.size(); index++) {
                labels[index] = accounts.get(index).label();
                if (accounts.get(index).id().equals(form.account)) selectedIndex = index;
            }
            int checked = selectedIndex;
            append(content, button(
                    "Compte · " + (checked >= 0 ? labels[checked] : "Choisir"),
                    false,
                    () -> new AlertDialog.Builder(activity)
                            .setTitle("Compte " + selected.label())
                            .setSingleChoiceItems(labels, checked, (dialog, index) -> {
                                form.account = accounts.get(index).id();
                                dialog.dismiss();
                                edit(form, "");
                            })
                            .setNegativeButton("Annuler", null)
                            .show()
            ), 8);
        }
        // The warning text depends on bindingAllowed: a stored but currently unavailable binding
        // gets the "configure it on the PC" message, anything else asks for a valid choice.
        if (!validAccount(selected, form.account)) {
            append(content, label(
                    bindingAllowed(form)
                            ? "Cette connexion est actuellement indisponible. Configure-la sur le PC avant de lancer une conversation."
                            : "Choisis un fournisseur et un compte disponibles. Après une connexion sur le PC, recharge les options.",
                    14,
                    0xFFFFC0DC,
                    false
            ), 8);
        }
        // A new form reloads straight away, while an existing one asks first, because start
        // overwrites provider, account and members with the PC's stored values.
        append(content, button(form.id.isEmpty() ? "Actualiser les comptes du PC" : "Recharger les réglages du PC", false, () -> {
            if (form.id.isEmpty()) {
                start(form);
            } else {
                new AlertDialog.Builder(activity)
                        .setTitle("Recharger depuis le PC ?")
                        .setMessage("Les changements non enregistrés de cette fiche seront remplacés.")
                        .setPositiveButton("Recharger", (dialog, which) -> start(form))
                        .setNegativeButton("Annuler", null)
                        .show();
            }
        }), 8);
        if (form.manager) {
            append(content, title("Équipe du manager"), 16);
            append(content, copy("Un manager peut encadrer quatre agents, ou dix pour un manager de la boutique. Retire un agent de son équipe avant de le réattribuer. Sans membre sélectionné, le manager travaille seul."), 6);
            append(content, button("Choisir les agents · " + form.members.size(), false, () -> members(form, 0, new ArrayList<>())), 8);
        }
    }

    /**
     * Pages through the PC's assistants as checkboxes; previous is a stack of earlier offsets
     * shared by all pages of this picker, and selections live in form.members so they survive
     * paging.
     */
    private void members(Form form, int offset, List<Integer> previous) {
        LinearLayout content = NativeChrome.stack(activity);
        append(content, title("Agents du manager"), 10);
        // The limit is 4 agents when creating and 10 when editing an existing manager.
        int maximum = form.id.isEmpty() ? 4 : 10;
        // The counter view is created before the load so every checkbox listener can update the
        // same view.
        TextView count = copy("Agents sélectionnés · " + form.members.size());
        append(content, count, 6);
        append(content, button("Revenir à la fiche", true, () -> edit(form, "")), 8);
        panel.render("Composer l’équipe", content);
        panel.load(
                () -> gateway.list(offset),
                page -> {
                    int rows = 0;
                    for (Profile profile : page.items()) {
                        // Only agents are listed, and the manager being edited is excluded from
                        // its own team.
                        if (!"agent".equals(profile.role()) || profile.id().equals(form.id)) continue;
                        rows++;
                        CheckBox box = new CheckBox(activity);
                        box.setText(profile.name());
                        box.setTextColor(0xFFF7F3FF);
                        box.setTextSize(16);
                        box.setMinHeight(dp(48));
                        box.setChecked(form.members.contains(profile.id()));
                        box.setOnCheckedChangeListener((button, checked) -> {
                            // Unchecking re-enters this listener with checked false, which removes
                            // nothing but sets teamChanged; the limit message is written after
                            // that call so it stays visible. E.g. with maximum 4 and 4 members, a
                            // fifth check is reverted.
                            if (checked && form.members.size() >= maximum) {
                                button.setChecked(false);
                                count.setText("Limite de " + maximum + " agents atteinte.");
                                return;
                            }
                            if (checked) form.members.add(profile.id());
                            else form.members.remove(profile.id());
                            form.teamChanged = true;
                            count.setText("Agents sélectionnés · " + form.members.size());
                        });
                        append(content, box, 3);
                    }
                    if (rows == 0) append(content, copy("Aucun agent sur cette page."), 12);
                    // Pops the last stored offset and reloads it; e.g. after going 0 → 20 → 40 the
                    // stack is [0, 20], and "previous" loads 20 leaving [0].
                    if (!previous.isEmpty()) append(content, button("Page précédente", false, () -> members(form, previous.remove(previous.size() - 1), previous)), 8);
                    if (page.nextOffset() != null) append(content, button("Page suivante", false, () -> { previous.add(offset); members(form, page.nextOffset(), previous); }), 8);
                    // Clearing counts as a team change, so an empty member list is sent and the
                    // manager works alone; the page is reloaded so every checkbox shows unchecked.
                    append(content, button("Ne sélectionner aucun agent", false, () -> {
                        form.members.clear();
                        form.teamChanged = true;
                        members(form, offset, previous);
                    }), 8);
                    append(content, button("Revenir à la fiche", true, () -> edit(form, "")), 12);
                },
                null
        );
    }

    /**
     * Draws whatever list is already known (null while loading) before fetching, then redraws once
     * the page at offset arrives.
     */
    private void teamPage(int offset, List<Integer> previous, List<Profile> initialAssistants) {
        renderTeam(initialAssistants, offset, previous, null);
        panel.load(
                () -> gateway.list(offset),
                page -> renderTeam(page.items(), offset, previous, page.nextOffset()),
                null
        );
    }

    /**
     * A null assistants list means the page is still loading, so cards, the empty notice and the
     * refresh button are all left out; a null nextOffset hides the next-page button.
     */
    private void renderTeam(
            List<Profile> assistants,
            int offset,
            List<Integer> previous,
            Integer nextOffset
    ) {
        LinearLayout content = NativeChrome.stack(activity);
        append(content, title("Mon équipe IA"), 13);
        LinearLayout actions = NativeChrome.row(activity);
        equal(actions, button("Créer un agent", true, () -> start(new Form(false, ""))), 0);
        equal(actions, button("Créer un manager", false, () -> start(new Form(true, ""))), 7);
        append(content, actions, 9);
        if (gateway.canCustomize()) {
            append(content, button("Voir les apparences", false, this::showGallery), 8);
        }
        if (assistants != null) {
            append(content, button("Actualiser", false, this::show), 8);
        }

        if (assistants != null) {
            if (assistants.isEmpty()) {
                append(content, copy("Aucun assistant sur cet ordinateur."), 16);
            }
            for (final Profile assistant : assistants) {
                boolean manager = "manager".equals(assistant.role());
                append(content, profileCard(
                        assistant.name(),
                        manager ? "Manager IA" : specialtyLabel(assistant.specialty()),
                        assistant.description(),
                        NativePortraits.drawable(assistant.appearanceId(), manager),
                        () -> details(assistant)
                ), 9);
            }
        }
        if (!previous.isEmpty()) {
            // Moves back by popping the stack; previous is mutated in place and shared with the
            // pages that follow.
            append(content, button("Page précédente", false, () -> teamPage(previous.remove(previous.size() - 1), previous, null)), 10);
        }
        if (nextOffset != null) {
            // Pushes the current offset before loading the next one, so the previous button can
            // return here.
            append(content, button("Voir la suite de l’équipe", false, () -> {
                previous.add(offset);
                teamPage(nextOffset, previous, null);
            }), 10);
        }
        panel.render("Assistants", content);
    }

    /**
     * The edit button pre-fills a Form from the profile, and start then replaces its binding with
     * the PC's stored one.
     */
    private void details(Profile assistant) {
        boolean manager = "manager".equals(assistant.role());
        LinearLayout content = NativeChrome.stack(activity);
        append(content, profileCard(
                assistant.name(),
                manager ? "Manager IA" : specialtyLabel(assistant.specialty()),
                assistant.description(),
                NativePortraits.drawable(assistant.appearanceId(), manager),
                null
        ), 12);
        append(content, button("Démarrer une conversation", true, () -> panel.choose(assistant)), 14);
        append(content, button(manager ? "Modifier le compte IA et l’équipe" : "Modifier le fournisseur et le compte IA", false, () -> {
            Form form = new Form(manager, assistant.appearanceId());
            form.id = assistant.id();
            form.name = assistant.name();
            form.description = assistant.description();
            form.specialty = assistant.specialty();
            start(form);
        }), 9);
        append(content, button("Retour à mon équipe", false, this::show), 12);
        panel.render("Assistant", content);
    }

    /**
     * Picking a portrait starts a new form whose role comes from that portrait's manager flag and
     * whose appearance is the portrait id; selected is empty, so no card is highlighted.
     */
    private void showGallery() {
        LinearLayout content = NativeChrome.stack(activity);
        append(content, title("Choisir un personnage"), 10);
        append(content, copy("Choisis un portrait pour commencer à créer un assistant."), 5);
        appendPortraits(content, true, "", choice -> start(new Form(choice.manager(), choice.id())));
        append(content, button("Retour à mon équipe", false, this::show), 14);
        panel.render("Apparences", content);
    }

    /**
     * Rebuilds the whole form screen from the Form each time; every choice dialog, tab change and
     * error path calls this to refresh, so view state not stored in the Form is lost.
     */
    private void edit(Form form, String error) {
        LinearLayout content = NativeChrome.stack(activity);
        ImageView avatar = portrait(NativePortraits.drawable(form.appearance, form.manager), 16);
        LinearLayout identity = NativeChrome.row(activity);
        identity.setBackground(NativeChrome.gradient(activity, 0xEA392359, 0xEC231634, 0x66B990FF, 17));
        identity.setPadding(dp(10), dp(10), dp(10), dp(10));
        identity.addView(avatar, new LinearLayout.LayoutParams(dp(64), dp(70)));
        LinearLayout headingText = NativeChrome.stack(activity);
        headingText.setPadding(dp(11), 0, dp(3), 0);
        headingText.addView(label(form.manager ? "MANAGER IA" : "AGENT IA", 11, 0xFFD2ADFF, true));
        final TextView heading = label(
                form.name.isEmpty() ? (form.manager ? "Ton manager" : "Ton agent") : form.name,
                17,
                0xFFF7F3FF,
                true
        );
        headingText.addView(heading);
        if (gateway.canCustomize()) headingText.addView(copy(specialtyLabel(form.specialty)));
        identity.addView(headingText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        append(content, identity, 12);
        // An empty error string shows nothing; submit and complete pass their messages here.
        if (!error.isEmpty()) append(content, label(error, 14, 0xFFFFC0DC, false), 10);

        // Existing assistants only reach this branch after start has stored editor options, since
        // the fallback screen offers creation only for new forms; they get the binding controls
        // and return early.
        if (!form.id.isEmpty()) {
            append(content, copy("Les consignes, les outils, le portrait et les autres réglages de cette fiche restent sur le PC."), 9);
            if (form.editor.profile().editable()) {
                providers(content, form);
                append(content, button("Enregistrer sur le PC", true, () -> submit(form)), 14);
            } else {
                append(content, copy("Cette fiche est protégée sur l’ordinateur."), 10);
            }
            append(content, button("Retour à mon équipe", false, this::show), 8);
            panel.render("Modifier " + form.name, content);
            return;
        }

        // Without customisation support and without editor options, only the name and instructions
        // are offered; goals are hidden, so submit sends an empty goal list.
        if (!gateway.canCustomize() && form.editor == null) {
            addField(content, "Nom", form.name, 150, false, value -> {
                form.name = value;
                heading.setText(value);
            });
            instructionFields(content, form, false);
            append(content, copy("Mets Anima Business à jour sur le PC pour choisir le portrait et personnaliser le profil."), 10);
        } else {
            append(content, tabs(form), 12);
            switch (form.tab) {
                case IDENTITY -> identityFields(content, form, heading);
                case APPEARANCE -> {
                    append(content, title("Choisir son apparence"), 13);
                    appendPortraits(content, form.manager, form.appearance, choice -> {
                        form.appearance = choice.id();
                        edit(form, "");
                    });
                }
                case SPECIALTY -> specialtyFields(content, form);
                case INSTRUCTIONS -> instructionFields(content, form, true);
            }
        }
        // Creation is reachable from every tab, so submit sends to the Identity tab when a field
        // there is invalid.
        append(content, button(form.manager ? "Créer mon manager" : "Créer mon agent", true, () -> submit(form)), 15);
        append(content, button("Retour à mon équipe", false, this::show), 7);
        panel.render(form.manager ? "Nouveau manager" : "Nouvel agent", content);
    }

    /**
     * Clicking the tab already shown does nothing; any other tab is stored in the Form and the
     * screen is rebuilt.
     */
    private HorizontalTabs tabs(Form form) {
        HorizontalTabs scroller = new HorizontalTabs();
        for (Tab tab : Tab.values()) {
            TextView button = button(tab.title, tab == form.tab, () -> {
                if (tab == form.tab) return;
                form.tab = tab;
                edit(form, "");
            });
            scroller.addItem(button, tab == form.tab);
        }
        return scroller;
    }

    /**
     * A tab row that scrolls sideways and brings the selected tab into view after layout.
     */
    private final class HorizontalTabs extends HorizontalScrollView {

        private final LinearLayout items = NativeChrome.row(activity);

        HorizontalTabs() {
            super(activity);
            setHorizontalScrollBarEnabled(false);
            setFillViewport(true);
            addView(items, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
        }

        void addItem(TextView button, boolean selected) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.rightMargin = dp(6);
            items.addView(button, params);
            if (selected) {
                // Posted rather than run immediately, because before the row is laid out getLeft()
                // is still 0; the 16dp offset keeps part of the previous tab visible and is
                // clamped at 0.
                post(() -> smoothScrollTo(Math.max(0, button.getLeft() - dp(16)), 0));
            }
        }
    }

    /**
     * The name field updates the header live and falls back to the role's placeholder when
     * cleared; tone and autonomy changes rebuild the screen so their buttons show the new label.
     */
    private void identityFields(LinearLayout content, Form form, TextView heading) {
        addField(content, "Nom", form.name, 150, false, value -> {
            form.name = value;
            heading.setText(value.isEmpty() ? (form.manager ? "Ton manager" : "Ton agent") : value);
        });
        addField(content, "Présentation", form.description, 1500, true, value -> form.description = value);
        providers(content, form);
        append(content, title("Façon de travailler"), 15);
        append(content, choice("Ton des réponses", NativeAssistantCatalog.TONES, form.tone, value -> {
            form.tone = value;
            edit(form, "");
        }), 8);
        append(content, choice("Autonomie", NativeAssistantCatalog.AUTONOMIES, form.autonomy, value -> {
            form.autonomy = value;
            edit(form, "");
        }), 7);
        CheckBox noQuestions = new CheckBox(activity);
        noQuestions.setText("Ne pas poser de questions facultatives");
        noQuestions.setTextColor(0xFFF7F3FF);
        noQuestions.setButtonTintList(ColorStateList.valueOf(0xFFD2ADFF));
        noQuestions.setMinHeight(dp(48));
        noQuestions.setChecked(form.noQuestions);
        // Only stores the flag; no rebuild is needed because the checkbox already shows its own
        // state.
        noQuestions.setOnCheckedChangeListener((button, checked) -> form.noQuestions = checked);
        append(content, noQuestions, 7);
        append(content, copy("Les confirmations d’accès et d’actions sensibles restent nécessaires."), 3);
    }

    /**
     * The specialty picker and the sliders both read from the specialty currently in the Form;
     * each slider shows a stored user value or else the specialty's recommended value for that
     * capability index.
     */
    private void specialtyFields(LinearLayout content, Form form) {
        NativeAssistantCatalog.Specialty specialty = NativeAssistantCatalog.specialty(form.specialty);
        append(content, title("Spécialité"), 13);
        append(content, button(specialty.label(), false, () -> {
            List<NativeAssistantCatalog.Specialty> choices = NativeAssistantCatalog.SPECIALTIES;
            CharSequence[] labels = new CharSequence[choices.size()];
            // Defaults to the first row when the form's specialty id is not found in the catalog.
            int selected = 0;
            for (int index = 0; index < choices.size(); index++) {
                NativeAssistantCatalog.Specialty item = choices.get(index);
                labels[index] = item.label() + " · " + item.group();
                if (item.id().equals(form.specialty)) selected = index;
            }
            new AlertDialog.Builder(activity)
                    .setTitle("Choisir une spécialité")
                    .setSingleChoiceItems(labels, selected, (dialog, which) -> {
                        NativeAssistantCatalog.Specialty chosen = choices.get(which);
                        // The description is replaced only when it still equals the old
                        // specialty's default text, so a description the user typed survives a
                        // specialty change.
                        if (form.description.equals(specialty.description())) {
                            form.description = chosen.description();
                        }
                        form.specialty = chosen.id();
                        dialog.dismiss();
                        edit(form, "");
                    })
                    .setNegativeButton("Annuler", null)
                    .show();
        }), 8);
        append(content, copy(specialty.description()), 6);
        append(content, title("Priorités de travail"), 15);
        for (int index = 0; index < NativeAssistantCatalog.CAPABILITIES.size(); index++) {
            NativeAssistantCatalog.Option capability = NativeAssistantCatalog.CAPABILITIES.get(index);
            int recommended = specialty.priority(index);
            int value = form.priorities.getOrDefault(capability.id(), recommended);
            LinearLayout header = NativeChrome.row(activity);
            header.addView(positiveLabel(capability.label()), new LinearLayout.LayoutParams(0, -2, 1));
            TextView score = label(value + " / 100", 13, 0xFFD2ADFF, true);
            header.addView(score, new LinearLayout.LayoutParams(-2, -2));
            append(content, header, 9);
            SeekBar slider = new SeekBar(activity);
            slider.setContentDescription(capability.label());
            slider.setMax(100);
            slider.setProgress(value);
            slider.setMinimumHeight(dp(44));
            slider.setProgressTintList(ColorStateList.valueOf(0xFFD2ADFF));
            slider.setThumbTintList(ColorStateList.valueOf(0xFFD2ADFF));
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Programmatic changes such as the initial setProgress are ignored, so only
                    // priorities the user moved end up in form.priorities.
                    if (!fromUser) return;
                    score.setText(progress + " / 100");
                    form.priorities.put(capability.id(), progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            append(content, slider, 0);
        }
        append(content, button("Réinitialiser les priorités", false, () -> {
            // Does nothing when no slider was moved; otherwise it clears the map so every slider
            // falls back to its recommended value on rebuild.
            if (form.priorities.isEmpty()) return;
            form.priorities.clear();
            edit(form, "");
        }), 7);
    }

    /**
     * initialRequest adds the goals field; the 12-goal limit in the hint is enforced only by
     * submit.
     */
    private void instructionFields(LinearLayout content, Form form, boolean initialRequest) {
        addField(content, "Instructions personnalisées", form.instructions, 8000, true, value -> form.instructions = value);
        if (initialRequest) {
            addField(content, "Objectifs et livrables", form.goals, 6000, true, value -> form.goals = value);
            append(content, copy("Un objectif par ligne, jusqu’à 12."), 4);
        }
    }

    private void appendPortraits(
            LinearLayout content,
            boolean withManagers,
            String selected,
            Consumer<NativePortraits.Choice> choose
    ) {
        // Uses three columns from 410dp screen width and two below; the last row is padded with
        // empty views so cards keep equal widths. E.g. five portraits in two columns give rows
        // [0,1], [2,3], [4, blank].
        List<NativePortraits.Choice> portraits = NativePortraits.forCreation(withManagers);
        int width = activity.getResources().getConfiguration().screenWidthDp;
        int columns = width >= 410 ? 3 : 2;
        for (int start = 0; start < portraits.size(); start += columns) {
            LinearLayout row = NativeChrome.row(activity);
            row.setGravity(Gravity.TOP);
            for (int offset = 0; offset < columns; offset++) {
                int index = start + offset;
                if (index >= portraits.size()) {
                    equal(row, new View(activity), offset == 0 ? 0 : 7);
                    continue;
                }
                NativePortraits.Choice item = portraits.get(index);
                // Highlights the card whose id equals selected; an empty selected highlights
                // nothing.
                boolean checked = selected.equals(item.id());
                LinearLayout card = NativeChrome.stack(activity);
                card.setGravity(Gravity.CENTER_HORIZONTAL);
                card.setPadding(dp(7), dp(7), dp(7), dp(7));
                card.setBackground(NativeChrome.feedback(activity, NativeChrome.surface(
                        activity,
                        checked ? 0xFF4F3179 : 0xFF2B1C45,
                        checked ? 0xFFD2ADFF : 0x66B990FF,
                        13
                ), 13));
                card.addView(portrait(item.image(), 9), new LinearLayout.LayoutParams(-1, dp(104)));
                TextView label = label(item.label(), 13, 0xFFF7F3FF, true);
                label.setGravity(Gravity.CENTER);
                append(card, label, 5);
                card.setFocusable(true);
                card.setContentDescription(item.label() + " · " + item.description());
                card.setSelected(checked);
                card.setOnClickListener(ignored -> choose.accept(item));
                equal(row, card, offset == 0 ? 0 : 7);
            }
            append(content, row, 7);
        }
    }

    /**
     * Validates in order: binding, then existing-id shortcut, then name, then sizes. Any failure
     * rebuilds the form with a message instead of sending.
     */
    private void submit(Form form) {
        if (form.editor != null && !bindingAllowed(form)) {
            form.tab = Tab.IDENTITY;
            edit(form, "Vérifie le fournisseur et le compte IA sur cet ordinateur.");
            return;
        }
        // An existing assistant sends only its binding; the draft is null because the other fields
        // stay on the PC.
        if (!form.id.isEmpty()) {
            send(form, null);
            return;
        }
        String name = form.name.trim();
        if (name.isEmpty()) {
            form.tab = Tab.IDENTITY;
            edit(form, "Donne un nom à cet assistant.");
            return;
        }
        List<String> goals = new ArrayList<>();
        // Splits on any line break, trims each line and drops blank ones; e.g. "a\n\n b " yields
        // [a, b].
        for (String raw : form.goals.split("\\R")) {
            String goal = raw.trim();
            if (!goal.isEmpty()) goals.add(goal);
        }
        // Limits are UTF-8 bytes, while the input fields limit characters, so accented text can
        // pass the field but fail here; e.g. 1000 "é" in the description is 2000 bytes, over 1500.
        if (bytes(name) > 400 || bytes(form.description) > 1500 || bytes(form.instructions) > 8000
                || goals.size() > 12 || goals.stream().anyMatch(goal -> bytes(goal) > 500)) {
            edit(form, "Raccourcis les textes ou utilise au plus 12 objectifs de 500 octets.");
            return;
        }
        String role = form.manager ? "manager" : "agent";
        send(form, new Draft(
                name,
                role,
                form.instructions.trim(),
                form.appearance,
                form.description.trim(),
                form.specialty,
                form.tone,
                form.autonomy,
                form.noQuestions,
                goals,
                new LinkedHashMap<>(form.priorities)
        ));
    }

    /**
     * Without editor options the draft is created with the PC's current settings; otherwise the
     * binding goes with it, carrying the stored revision only for existing assistants and the
     * member list only for a manager whose team was edited.
     */
    private void send(Form form, Draft draft) {
        Binding binding = form.editor == null
                ? null
                : new Binding(
                form.id,
                form.provider,
                form.account,
                form.id.isEmpty() ? "" : form.editor.profile().revision(),
                true,
                form.manager && form.teamChanged ? new ArrayList<>(form.members) : null
        );
        // The pending card is rendered before the work starts, so the user sees progress
        // immediately.
        pendingPage(form, "Enregistrement sur l’ordinateur…");
        panel.load(
                () -> save(() -> binding == null
                        ? gateway.create(draft)
                        : gateway.save(draft, binding)),
            saved -> complete(form, saved),
            pending -> verify(form, pending)
        );
    }

    /**
     * Offers a manual check that resumes the request by id; a still-pending result comes back here
     * with its new id, so this can repeat until it ends in complete.
     */
    private void verify(Form form, String requestId) {
        LinearLayout content = NativeChrome.stack(activity);
        append(content, copy(activity.getString(R.string.request_pending)), 13);
        append(content, button("Vérifier l’enregistrement", true, () -> {
            pendingPage(form, "Vérification sur l’ordinateur…");
            panel.load(
                    () -> save(() -> gateway.resume(requestId)),
                    saved -> complete(form, saved),
                    id -> verify(form, id)
            );
        }), 12);
        append(content, button("Voir mon équipe", false, this::show), 7);
        panel.render("Création de l’assistant", content);
    }

    /**
     * Normalises a save into a Saved: pending commands and session expiry are rethrown to
     * panel.load, other API failures keep their message or get a default, and I/O failures report
     * that the save is unconfirmed.
     */
    private Saved save(Callable<Profile> work) throws Exception {
        try {
            return new Saved(work.call(), "");
        } catch (NativeMobileApi.PendingCommandException pending) {
            throw pending;
        } catch (NativeMobileApi.ApiException failure) {
            if (failure.sessionExpired()) throw failure;
            return new Saved(
                    null,
                    failure.getMessage() == null ? "Ce profil est indisponible sur l’ordinateur." : failure.getMessage()
            );
        } catch (IOException failure) {
            return new Saved(null, "Enregistrement non confirmé. Vérifie ton équipe avant de réessayer.");
        }
    }

    /**
     * A null profile means failure, and error then holds the message complete shows on the form.
     */
    private record Saved(Profile profile, String error) {
    }

    /**
     * Failures go back to the form with the error; an update whose returned id differs from the
     * edited id is rejected before panel.saved is notified.
     */
    private void complete(Form form, Saved saved) {
        if (saved.profile() == null) {
            edit(form, saved.error());
            return;
        }
        Profile assistant = saved.profile();
        if (!form.id.isEmpty() && !form.id.equals(assistant.id())) {
            edit(form, "Réponse inattendue. Recharge la fiche depuis le PC.");
            return;
        }
        panel.saved(assistant);
        LinearLayout content = NativeChrome.stack(activity);
        append(content, profileCard(
                assistant.name(),
                form.id.isEmpty() ? "Assistant créé sur l’ordinateur" : "Assistant mis à jour sur l’ordinateur",
                assistant.description(),
                NativePortraits.drawable(assistant.appearanceId(), form.manager),
                null
        ), 12);
        append(content, button("Démarrer une conversation", true, () -> panel.choose(assistant)), 14);
        append(content, button("Voir mon équipe", false, this::show), 9);
        panel.render("Assistant enregistré", content);
    }

    /**
     * Shows the Form's current name, untrimmed, with a status line while the PC works.
     */
    private void pendingPage(Form form, String status) {
        LinearLayout content = NativeChrome.stack(activity);
        append(content, profileCard(
                form.name,
                status,
                "",
                NativePortraits.drawable(form.appearance, form.manager),
                null
        ), 12);
        panel.render("Création de l’assistant", content);
    }

    /**
     * A null open callback leaves the card non-interactive; otherwise its background is swapped
     * for a feedback variant and it becomes focusable and clickable.
     */
    private View profileCard(
            String name,
            String subtitle,
            String description,
            int image,
            Runnable open
    ) {
        LinearLayout card = NativeChrome.row(activity);
        card.setPadding(dp(10), dp(9), dp(11), dp(9));
        card.setBackground(NativeChrome.gradient(activity, 0xEB35224E, 0xEE221732, 0x66B990FF, 15));
        card.addView(portrait(image, 9), new LinearLayout.LayoutParams(dp(61), dp(69)));
        LinearLayout texts = NativeChrome.stack(activity);
        texts.setPadding(dp(11), 0, 0, 0);
        texts.addView(label(name, 16, 0xFFF7F3FF, true));
        append(texts, label(subtitle, 13, 0xFFD2ADFF, true), 2);
        if (!description.isEmpty()) append(texts, copy(description), 4);
        card.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        if (open != null) {
            card.setFocusable(true);
            card.setBackground(NativeChrome.feedback(activity, NativeChrome.gradient(
                    activity,
                    0xEB3A2754,
                    0xEE221732,
                    0x66B990FF,
                    15
            ), 15));
            card.setOnClickListener(ignored -> open.run());
        }
        return card;
    }

    private ImageView portrait(int image, float radius) {
        ImageView avatar = new ImageView(activity);
        avatar.setImageResource(image);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Hidden from accessibility services, since the name shown beside each portrait already
        // describes it.
        avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        NativeChrome.clipRound(avatar, radius);
        return avatar;
    }

    /**
     * The label is linked to the field through a generated id for screen readers; the LengthFilter
     * caps characters, not bytes.
     */
    private void addField(
            LinearLayout content,
            String labelText,
            String value,
            int maximum,
            boolean multiline,
            Consumer<String> changed
    ) {
        EditText field = new EditText(activity);
        field.setId(View.generateViewId());
        TextView visibleLabel = positiveLabel(labelText);
        visibleLabel.setLabelFor(field.getId());
        append(content, visibleLabel, 11);
        field.setTextSize(16);
        field.setTextColor(0xFFF7F3FF);
        field.setHintTextColor(0xFFCBC0E6);
        field.setPadding(dp(11), dp(8), dp(11), dp(8));
        field.setMinHeight(dp(multiline ? 86 : 48));
        field.setBackground(NativeChrome.surface(activity, 0xE61B132D, 0x66B990FF, 11));
        field.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        field.setGravity(multiline ? Gravity.TOP : Gravity.CENTER_VERTICAL);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maximum)});
        // The text is set before the watcher is added, so loading the stored value does not call
        // changed; every later edit pushes the full text into the Form.
        field.setText(value);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                changed.accept(text.toString());
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });
        append(content, field, 5);
    }

    /**
     * The dialog is dismissed before choose runs, because the callers rebuild the whole screen in
     * choose.
     */
    private View choice(String labelText, List<NativeAssistantCatalog.Option> values, String selected, Consumer<String> choose) {
        int selectedIndex = NativeAssistantCatalog.optionIndex(values, selected);
        TextView button = button(labelText + " · " + values.get(selectedIndex).label(), false, () -> {
            CharSequence[] labels = new CharSequence[values.size()];
            for (int index = 0; index < values.size(); index++) labels[index] = values.get(index).label();
            new AlertDialog.Builder(activity)
                    .setTitle(labelText)
                    .setSingleChoiceItems(labels, selectedIndex, (dialog, which) -> {
                        dialog.dismiss();
                        choose.accept(values.get(which).id());
                    })
                    .setNegativeButton("Annuler", null)
                    .show();
        });
        return button;
    }

    private TextView title(String value) {
        TextView text = label(value, 20, 0xFFF7F3FF, true);
        // Marking a view as an accessibility heading needs API 28 (Android P), so older devices
        // get a plain label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            text.setAccessibilityHeading(true);
        }
        return text;
    }

    private TextView copy(String value) {
        TextView text = label(value, 13, 0xFFCBC0E6, false);
        text.setLineSpacing(dp(3), 1);
        return text;
    }

    private TextView positiveLabel(String value) {
        return label(value, 14, 0xFFF7F3FF, true);
    }

    private TextView label(String value, int sizeSp, int color, boolean bold) {
        return NativeChrome.text(activity, value, sizeSp, color, bold);
    }

    private TextView button(String value, boolean primary, Runnable click) {
        TextView button = NativeChrome.action(activity, value, primary);
        button.setMinHeight(dp(48));
        button.setOnClickListener(ignored -> click.run());
        return button;
    }

    /**
     * Adds the child at full width (-1) with wrapped height (-2) and a top margin in dp.
     */
    private void append(LinearLayout content, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(topDp);
        content.addView(child, params);
    }

    /**
     * Zero width with weight 1 gives every child in the row an equal share of its width.
     */
    private void equal(LinearLayout row, View child, int leftDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.leftMargin = dp(leftDp);
        row.addView(child, params);
    }

    private int dp(float value) {
        return NativeChrome.dp(activity, value);
    }

    /**
     * Counts UTF-8 bytes, the unit that submit's size limits use.
     */
    private static int bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Resolves the id through the catalog, so the label shown is whatever
     * NativeAssistantCatalog.specialty returns for it.
     */
    private static String specialtyLabel(String id) {
        return NativeAssistantCatalog.specialty(id).label();
    }
}
