/*
 * Builds two remote-control screens for a paired PC: one lists and creates scheduled automations,
 * the other reviews pending decisions, and both draw into a caller-supplied Surface. Every API
 * call goes through Surface.load, which runs a Callable and then passes its outcome to one of
 * three callbacks: a result to the loaded callback, a request id to the pending callback, or an
 * exception to the failed callback. The pending branch leads to "check again" screens that resume
 * the request by its id. Each screen method begins with Surface.reset and rebuilds its page from
 * scratch, so moving between screens is just calling another screen method. The inner Picker class
 * keeps spinner labels and their ids aligned while further pages are fetched on demand.
 */
package tech.calnolix.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.res.ColorStateList;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;

final class NativeWorkflowSections {
    /**
     * Contract the screens draw into: reset clears and titles the page, add places a view with a
     * top margin in pixels-independent units chosen by the caller, and load runs its source then
     * calls loaded, pending or failed; callers here pass null for the pending or failed callback
     * when they have no screen-specific handling.
     */
    interface Surface {
        void reset(String title);
        void text(String text, boolean error);
        void action(String label, boolean primary, Runnable action);
        void item(String name, String detail, Runnable action);
        void add(View view, int top);
        <T> void load(Callable<T> source, Consumer<T> loaded, Consumer<String> pending,
                      Consumer<Exception> failed);
    }

    /**
     * Fetches one page of items starting at the given offset; Picker calls it each time the user
     * asks for more.
     */
    private interface PageLoader<T> {
        NativeMobileApi.Page<T> load(int offset) throws IOException;
    }

    /**
     * Bundles the first page of assistants and the first page of projects so both arrive through a
     * single load before the form is built.
     */
    private record Choices(NativeMobileApi.Page<NativeMobileApi.Profile> profiles,
                           NativeMobileApi.Page<NativeMobileApi.WorkspaceItem> projects) {}

    private final Activity activity;
    private final NativeMobileApi api;
    /**
     * The target PC; its nativeControls flag gates automation creation and the whole decisions
     * screen.
     */
    private final NativeMobileApi.Device computer;
    private final Surface surface;

    NativeWorkflowSections(Activity activity, NativeMobileApi api, NativeMobileApi.Device computer,
                           Surface surface) {
        this.activity = activity;
        this.api = api;
        this.computer = computer;
        this.surface = surface;
    }

    /**
     * Offset 0 is the first page. Paging only moves forward via nextOffset, and the second button
     * either reloads page one or jumps back to it. The listing itself is shown even when
     * nativeControls is false; only the create button is gated.
     */
    void automations(int offset) {
        surface.reset("Automatisations");
        if (computer.nativeControls()) {
            surface.action("Créer une automatisation", true, this::loadAutomationForm);
        } else {
            surface.text("La création à distance est disponible à partir d’Anima Business 0.2.49 sur ce PC.",
                    false);
        }
        surface.action(offset == 0 ? "Actualiser" : "Revenir à la première page", false,
                () -> automations(0));
        surface.load(() -> api.workspace(computer, "automations", offset), page -> {
            if (page.items().isEmpty()) {
                surface.text("Aucune automatisation sur ce PC.", false);
            }
            for (NativeMobileApi.WorkspaceItem item : page.items()) {
                surface.item(item.title(), join(item.status(), item.detail()), null);
            }
            if (page.nextOffset() != null) {
                surface.action("Page suivante", false, () -> automations(page.nextOffset()));
            }
        }, null, null);
    }

    /**
     * Both choice lists are fetched before automationForm runs, so the form is never built with a
     * partly loaded picker.
     */
    private void loadAutomationForm() {
        surface.reset("Nouvelle automatisation");
        surface.action("Retour aux automatisations", false, () -> automations(0));
        surface.load(() -> new Choices(api.assistantPage(computer, 0),
                api.workspace(computer, "projects", 0)), this::automationForm, null, null);
    }

    private void automationForm(Choices choices) {
        // An automation needs a profile, so with no assistants the form stops here; an empty
        // project list is fine because the project picker offers "Sans projet" as a null choice.
        if (choices.profiles().items().isEmpty()) {
            surface.text("Configure un agent ou un manager utilisable sur le PC avant de planifier une tâche.",
                    false);
            return;
        }
        EditText nameField = field("Nom", 100, false);
        EditText taskField = field("Consigne de travail", 4000, true);
        surface.add(nameField, 12);
        surface.add(taskField, 10);
        Picker<NativeMobileApi.Profile> profilePicker = new Picker<>("Agent ou manager", null,
                "Charger la suite des assistants", choices.profiles(), NativeMobileApi.Profile::id,
                profile -> profile.name() + ("manager".equals(profile.role()) ? " · Manager" : " · Agent"),
                offset -> api.assistantPage(computer, offset));
        Picker<NativeMobileApi.WorkspaceItem> projectPicker = new Picker<>("Projet", "Sans projet",
                "Charger la suite des projets", choices.projects(), NativeMobileApi.WorkspaceItem::id,
                NativeMobileApi.WorkspaceItem::title, offset -> api.workspace(computer, "projects", offset));
        // A one-element array lets the picker callback, the clear action and the save handler
        // share the mutable start date from inside lambdas; null means no imposed start.
        Calendar[] startDates = {null};
        TextView startButton = NativeChrome.action(activity, "Sans date imposée", false);
        startButton.setOnClickListener(view -> pickStart(startDates, startButton));
        surface.text("Date et heure de départ", false);
        surface.add(startButton, 6);
        surface.action("Effacer la date de départ", false, () -> {
            startDates[0] = null;
            startButton.setText("Sans date imposée");
        });
        Spinner repeatSpinner = labeledChoice("Répétition",
                new String[]{"Une seule fois", "Nombre limité", "Sans limite"});
        EditText countField = number("Nombre total de lancements", "2");
        EditText intervalField = number("Intervalle en minutes", "60");
        // Both fields start hidden to match the spinner's default position 0. The listener then
        // shows both for position 1 ("Nombre limité") and only the interval for position 2 ("Sans
        // limite").
        countField.setVisibility(View.GONE);
        intervalField.setVisibility(View.GONE);
        surface.add(countField, 8);
        surface.add(intervalField, 8);
        repeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                countField.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
                intervalField.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        surface.text("Sans date, une tâche unique démarre à l’activation. Une tâche répétée démarre après le premier intervalle. Le PC doit rester allumé avec Anima Business ouvert.",
                false);
        CheckBox activateCheck = new CheckBox(activity);
        activateCheck.setText("Activer dès l’enregistrement");
        activateCheck.setTextColor(0xFFF7F3FF);
        activateCheck.setButtonTintList(ColorStateList.valueOf(0xFFD2ADFF));
        activateCheck.setChecked(true);
        surface.add(activateCheck, 12);
        TextView saveButton = NativeChrome.action(activity, "Enregistrer l’automatisation", true);
        saveButton.setOnClickListener(view -> {
            String name = nameField.getText().toString().trim();
            String task = taskField.getText().toString().trim();
            if (name.isEmpty()) {
                nameField.setError("Indique un nom.");
                nameField.requestFocus();
                return;
            }
            if (task.isEmpty()) {
                taskField.setError("Indique la tâche à effectuer.");
                taskField.requestFocus();
                return;
            }
            // The start time is checked again because a time that was in the future when picked
            // may have passed before the user saves.
            Long startAt = startDates[0] == null ? null : startDates[0].getTimeInMillis();
            if (startAt != null && startAt <= System.currentTimeMillis()) {
                surface.text("Choisis une date de départ future.", true);
                return;
            }
            int repeatPosition = repeatSpinner.getSelectedItemPosition();
            // Position 0 sends totalRuns 1 with no interval. Position 1 sends the parsed count (2
            // to 10000) plus an interval. Position 2 sends a null totalRuns plus an interval. For
            // example, "Nombre limité" with 5 and 60 sends totalRuns 5 and intervalMinutes 60.
            Integer totalRuns = repeatPosition == 2 ? null
                    : repeatPosition == 0 ? Integer.valueOf(1) : parse(countField, 2, 10000);
            Integer intervalMinutes = repeatPosition == 0 ? null : parse(intervalField, 1, 525600);
            // The && binds tighter than ||. parse has already marked the faulty field with an
            // error, so the handler simply returns.
            if (repeatPosition == 1 && totalRuns == null || repeatPosition != 0 && intervalMinutes == null) {
                return;
            }
            String profileId = profilePicker.selected();
            if (profileId == null) {
                surface.text("Choisis un agent ou un manager.", true);
                return;
            }
            String projectId = projectPicker.selected();
            boolean enabled = activateCheck.isChecked();
            // Disabled so repeated taps cannot submit twice. It is re-enabled only on failure,
            // because success and pending both replace the screen.
            saveButton.setEnabled(false);
            surface.load(() -> api.createAutomation(computer, name, task, profileId, projectId, startAt,
                    intervalMinutes, totalRuns, enabled), this::savedAutomation, this::pendingAutomation,
                    error -> {
                        saveButton.setEnabled(true);
                        surface.text(message(error), true);
                    });
        });
        surface.add(saveButton, 14);
    }

    /**
     * Shared by direct creation and by a resumed check, since both end with the stored automation
     * item.
     */
    private void savedAutomation(NativeMobileApi.WorkspaceItem item) {
        surface.reset("Automatisation enregistrée");
        surface.item(item.title(), join(item.status(), item.detail()), null);
        surface.action("Voir les automatisations", true, () -> automations(0));
    }

    /**
     * The check button resumes with this requestId. If the PC still has not finished, load calls
     * pendingAutomation again with the newer id, which rebuilds this same screen.
     */
    private void pendingAutomation(String requestId) {
        surface.reset("Enregistrement de l’automatisation");
        surface.text("Le PC traite la demande.", false);
        TextView view = NativeChrome.action(activity, "Vérifier l’enregistrement", true);
        view.setOnClickListener(click -> {
            view.setEnabled(false);
            surface.load(() -> api.resumeAutomation(computer, requestId), this::savedAutomation,
                    this::pendingAutomation, error -> {
                        view.setEnabled(true);
                        surface.text(message(error), true);
                    });
        });
        surface.add(view, 14);
        surface.action("Voir les automatisations du PC", false, () -> automations(0));
    }

    /**
     * Editing starts from a clone of the stored date, or from now plus one hour when none is set.
     * Because the date and time dialogs mutate only the clone, a rejected past time leaves the
     * stored value untouched. The date dialog opens a 24-hour time dialog once a day is chosen.
     */
    private void pickStart(Calendar[] value, TextView button) {
        Calendar current = value[0] == null ? Calendar.getInstance() : (Calendar) value[0].clone();
        if (value[0] == null) {
            current.add(Calendar.HOUR_OF_DAY, 1);
        }
        DatePickerDialog datePicker = new DatePickerDialog(activity,
                (view, year, month, day) -> new TimePickerDialog(activity,
                        (timeView, hour, minute) -> {
                            current.set(year, month, day, hour, minute, 0);
                            current.set(Calendar.MILLISECOND, 0);
                            // The date picker's minimum only blocks earlier days, so an earlier
                            // hour today can still be chosen and is caught here.
                            if (current.getTimeInMillis() <= System.currentTimeMillis()) {
                                surface.text("Choisis une date de départ future.", true);
                                return;
                            }
                            value[0] = current;
                            // Shows the chosen moment with a medium date and a short time,
                            // formatted in the French locale to match the rest of the UI.
                            button.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                                    DateFormat.SHORT, Locale.FRANCE).format(current.getTime()));
                        }, current.get(Calendar.HOUR_OF_DAY), current.get(Calendar.MINUTE), true)
                        .show(), current.get(Calendar.YEAR), current.get(Calendar.MONTH),
                current.get(Calendar.DAY_OF_MONTH));
        datePicker.getDatePicker().setMinDate(System.currentTimeMillis());
        datePicker.show();
    }

    /**
     * Unlike automations, the whole screen is unavailable without nativeControls; there is no
     * read-only listing.
     */
    void decisions() {
        surface.reset("Décisions");
        if (!computer.nativeControls()) {
            surface.text("Les décisions à distance sont disponibles à partir d’Anima Business 0.2.49 sur ce PC.",
                    false);
            return;
        }
        surface.action("Actualiser", false, this::decisions);
        surface.load(() -> api.decisions(computer), list -> {
            if (list.isEmpty()) {
                surface.text("Aucune décision mobile en attente sur ce PC.", false);
            }
            for (NativeMobileApi.Decision item : list) {
                surface.item(item.title(), item.description(), () -> review(item));
            }
        }, null, null);
    }

    /**
     * Refusal is always offered, but authorisation only appears when the decision reports
     * canAccept.
     */
    private void review(NativeMobileApi.Decision item) {
        surface.reset("Décision");
        surface.item(item.title(), item.description(), null);
        if (item.canAccept()) {
            surface.action("Autoriser", true, () -> confirm(item, true));
        }
        surface.action("Refuser", false, () -> confirm(item, false));
        surface.action("Retour aux décisions", false, this::decisions);
    }

    /**
     * The change is sent only after the dialog's positive button. The callable returns true only
     * because load needs a value. Success reloads the decision list, and a pending request goes to
     * pendingDecision, which keeps the decision id for the resume call.
     */
    private void confirm(NativeMobileApi.Decision item, boolean accept) {
        String label = accept ? "Autoriser" : "Refuser";
        new AlertDialog.Builder(activity)
                .setTitle(label + " cette action")
                .setMessage(item.title())
                .setNegativeButton("Annuler", null)
                .setPositiveButton(label, (dialog, which) -> {
                    surface.reset("Décision");
                    surface.load(() -> {
                        api.decide(computer, item.id(), accept);
                        return true;
                    }, ignored -> decisions(), requestId -> pendingDecision(requestId, item.id()), null);
                }).show();
    }

    /**
     * Each "Vérifier" resumes with the latest request id while decisionId stays fixed. A
     * still-pending answer loops back here with the next id, and completion returns to the
     * refreshed decision list.
     */
    private void pendingDecision(String requestId, String decisionId) {
        surface.reset("Décision transmise");
        surface.text("Le PC traite la décision.", false);
        surface.action("Vérifier", true, () -> {
            surface.reset("Décision");
            surface.load(() -> {
                api.resumeDecision(computer, requestId, decisionId);
                return true;
            }, ignored -> decisions(), next -> pendingDecision(next, decisionId), null);
        });
    }

    /**
     * Both arguments must be non-null because isEmpty is called on them. For example, ("Active",
     * "") gives "Active", ("", "x") gives "x", and ("A", "B") gives "A" and "B" on two lines.
     */
    private String join(String first, String second) {
        return first.isEmpty() ? second : second.isEmpty() ? first : first + "\n" + second;
    }

    private int dp(int value) {
        return NativeChrome.dp(activity, value);
    }

    /**
     * Adds the label text and then the dropdown spinner, so the label appears directly above its
     * control.
     */
    private Spinner labeledChoice(String label, String[] values) {
        surface.text(label, false);
        Spinner spinner = new Spinner(activity, Spinner.MODE_DROPDOWN);
        spinner.setMinimumHeight(dp(46));
        spinner.setContentDescription(label);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        surface.add(spinner, 4);
        return spinner;
    }

    /**
     * The spinner entry at index i always maps to ids.get(i), and the optional leading empty
     * choice stores a null id. seen drops items repeated across pages, and next holds the offset
     * of the next page, or null once the last page has arrived.
     */
    final class Picker<T> {
        private final List<String> ids = new ArrayList<>();
        private final HashSet<String> seen = new HashSet<>();
        private final Function<T, String> id;
        private final Function<T, String> label;
        private final ArrayAdapter<String> adapter;
        private final Spinner spinner;
        private final TextView more;
        private Integer next;

        Picker(String title, String emptyText, String moreText, NativeMobileApi.Page<T> first,
               Function<T, String> id, Function<T, String> label, PageLoader<T> loader) {
            this.id = id;
            this.label = label;
            adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item,
                    new ArrayList<>());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner = new Spinner(activity, Spinner.MODE_DIALOG);
            spinner.setContentDescription(title);
            spinner.setPrompt(title);
            spinner.setMinimumHeight(dp(48));
            spinner.setAdapter(adapter);
            surface.text(title, false);
            surface.add(spinner, 4);
            if (emptyText != null) {
                ids.add(null);
                adapter.add(emptyText);
            }
            more = NativeChrome.action(activity, moreText, false);
            // next is read at click time, so a tap after the last page has loaded does nothing.
            more.setOnClickListener(view -> {
                Integer offset = next;
                if (offset == null) {
                    return;
                }
                more.setEnabled(false);
                // On success, append decides whether the button stays enabled; on failure it is
                // re-enabled so the user can retry.
                surface.load(() -> loader.load(offset), this::append, null, error -> {
                    more.setEnabled(true);
                    surface.text(message(error), true);
                });
            });
            surface.add(more, 4);
            append(first);
        }

        /**
         * Items are only ever added at the end, so the old selected index still points to the same
         * item. A position of -1 (nothing selected yet) becomes 0. Change notification is
         * suspended during the loop so the spinner refreshes once per page rather than once per
         * item. When the last page arrives, the load-more button is hidden.
         */
        private void append(NativeMobileApi.Page<T> page) {
            int selected = spinner.getSelectedItemPosition();
            adapter.setNotifyOnChange(false);
            for (T item : page.items()) {
                String value = id.apply(item);
                if (seen.add(value)) {
                    ids.add(value);
                    adapter.add(label.apply(item));
                }
            }
            adapter.notifyDataSetChanged();
            if (!ids.isEmpty()) {
                spinner.setSelection(Math.max(0, selected));
            }
            next = page.nextOffset();
            more.setEnabled(next != null);
            more.setVisibility(next == null ? View.GONE : View.VISIBLE);
        }

        /**
         * Returns null both for the empty "Sans projet" style choice and when nothing is selected.
         */
        String selected() {
            int position = spinner.getSelectedItemPosition();
            return position >= 0 && position < ids.size() ? ids.get(position) : null;
        }
    }

    /**
     * The length filter caps typed or pasted characters at maxLength. The multiline flag adds line
     * breaks to plain text input and a taller minimum height.
     */
    private EditText field(String hint, int maxLength, boolean multiline) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setContentDescription(hint);
        input.setTextSize(16);
        input.setTextColor(0xFFF7F3FF);
        input.setHintTextColor(0xFFCBC0E6);
        input.setMinimumHeight(dp(multiline ? 95 : 48));
        input.setPadding(dp(12), dp(9), dp(12), dp(9));
        input.setBackground(NativeChrome.surface(activity, 0xFF21152F, 0x66B990FF, 12));
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        return input;
    }

    /**
     * Reuses field with a six-character cap. The input type is replaced with unsigned numeric
     * input, and the default text is prefilled so the repeat options are valid without typing.
     */
    private EditText number(String hint, String value) {
        EditText input = field(hint, 6, false);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(value);
        return input;
    }

    /**
     * Bounds are inclusive, and empty or non-numeric text falls into the same error path as an
     * out-of-range value. For example, an interval of "0" returns null and shows "Saisis une
     * valeur entre 1 et 525600.".
     */
    private static Integer parse(EditText field, int minimum, int maximum) {
        try {
            int value = Integer.parseInt(field.getText().toString());
            if (value >= minimum && value <= maximum) {
                return value;
            }
        } catch (NumberFormatException ignored) {}
        field.setError("Saisis une valeur entre " + minimum + " et " + maximum + ".");
        field.requestFocus();
        return null;
    }

    /**
     * Only an IOException that carries a message is shown as-is; any other exception, or an
     * IOException with a null message, gets the generic retry text.
     */
    private static String message(Exception error) {
        return error instanceof IOException && error.getMessage() != null ? error.getMessage()
                : "La demande n’a pas abouti. Réessaie.";
    }
}
