/*
 * Maps portrait ids to image ids from R.drawable and builds the list offered when creating a
 * portrait. STOCK holds sixteen fixed choices, the last four flagged as manager. forCreation
 * filters and orders that list, and drawable resolves any stored id, falling back to a default
 * image for unknown ones. The class holds no mutable state and is never instantiated.
 */
package tech.calnolix.portal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class NativePortraits {
    /**
     * Not instantiable; only the static members are used.
     */
    private NativePortraits() {}

    /**
     * id is the stored key, label and description are display text, and image is an R.drawable id.
     * manager separates the four manager portraits from the twelve others.
     */
    record Choice(String id, String label, String description, int image, boolean manager) {}

    /**
     * This order is the order forCreation returns within each group; the ids starting with
     * "manager-" are exactly the ones with manager set.
     */
    private static final List<Choice> STOCK = Collections.unmodifiableList(Arrays.asList(
            new Choice("ava", "AVA", "Élégance lumineuse", R.drawable.anima_portrait_ava, false),
            new Choice("alex", "ALEX", "Présence assurée", R.drawable.anima_portrait_alex, false),
            new Choice("nova", "NOVA", "Énergie créative", R.drawable.anima_portrait_nova, false),
            new Choice("eli", "ELI", "Précision et calme", R.drawable.anima_portrait_eli, false),
            new Choice("code", "CODE", "Esprit technique", R.drawable.anima_portrait_code, false),
            new Choice("sentinel", "SENTINEL", "Vigilance sereine", R.drawable.anima_portrait_sentinel, false),
            new Choice("sage", "SAGE", "Regard analytique", R.drawable.anima_portrait_sage, false),
            new Choice("atlas", "ATLAS", "Force tranquille", R.drawable.anima_portrait_atlas, false),
            new Choice("iris", "IRIS", "Sens du détail", R.drawable.anima_portrait_iris, false),
            new Choice("orion", "ORION", "Vision et méthode", R.drawable.anima_portrait_orion, false),
            new Choice("lyra", "LYRA", "Inspiration et écoute", R.drawable.anima_portrait_lyra, false),
            new Choice("echo", "ECHO", "Dialogue et curiosité", R.drawable.anima_portrait_echo, false),
            new Choice("manager-aurea", "AURÉA", "Direction et stratégie", R.drawable.anima_portrait_manager_aurea, true),
            new Choice("manager-ceres", "CÉRÈS", "Coordination et organisation", R.drawable.anima_portrait_manager_ceres, true),
            new Choice("manager-vector", "VECTOR", "Pilotage technique", R.drawable.anima_portrait_manager_vector, true),
            new Choice("manager-cobalt", "COBALT", "Planification et opérations", R.drawable.anima_portrait_manager_cobalt, true)));

    /**
     * With withManagers true, the four manager choices come first, followed by the twelve regular
     * ones; with false, only the twelve regular ones come back. A new modifiable list is built on
     * each call.
     */
    static List<Choice> forCreation(boolean withManagers) {
        List<Choice> choices = new ArrayList<>();
        if (withManagers) for (Choice choice : STOCK) if (choice.manager()) choices.add(choice);
        for (Choice choice : STOCK) if (!choice.manager()) choices.add(choice);
        return choices;
    }

    static int drawable(String portrait, boolean manager) {
        // Stock ids are tried first; equals against a null portrait is false, so null falls
        // through.
        for (Choice choice : STOCK) if (choice.id().equals(portrait)) return choice.image();
        // null is mapped to "" because switching on a null String throws NullPointerException; ""
        // then reaches the default.
        return switch (portrait == null ? "" : portrait) {
            // Atelier ids resolve to images here but are never offered by forCreation.
            case "atelier-cendre" -> R.drawable.anima_portrait_atelier_cendre;
            case "atelier-saphir" -> R.drawable.anima_portrait_atelier_saphir;
            case "atelier-minuit" -> R.drawable.anima_portrait_atelier_minuit;
            case "atelier-azur" -> R.drawable.anima_portrait_atelier_azur;
            case "atelier-hanabi" -> R.drawable.anima_portrait_atelier_hanabi;
            case "atelier-astree" -> R.drawable.anima_portrait_atelier_astree;
            case "atelier-helios" -> R.drawable.anima_portrait_atelier_helios;
            case "atelier-valence" -> R.drawable.anima_portrait_atelier_valence;
            case "atelier-orfeon" -> R.drawable.anima_portrait_atelier_orfeon;
            case "atelier-iridia" -> R.drawable.anima_portrait_atelier_iridia;
            case "atelier-solstice" -> R.drawable.anima_portrait_atelier_solstice;
            case "atelier-vesper" -> R.drawable.anima_portrait_atelier_vesper;
            case "atelier-silex" -> R.drawable.anima_portrait_atelier_silex;
            case "atelier-nacre" -> R.drawable.anima_portrait_atelier_nacre;
            case "atelier-kumo" -> R.drawable.anima_portrait_atelier_kumo;
            case "atelier-tessera" -> R.drawable.anima_portrait_atelier_tessera;
            case "atelier-palimpseste" -> R.drawable.anima_portrait_atelier_palimpseste;
            case "atelier-axiome" -> R.drawable.anima_portrait_atelier_axiome;
            case "atelier-halcyon" -> R.drawable.anima_portrait_atelier_halcyon;
            case "atelier-opale" -> R.drawable.anima_portrait_atelier_opale;
            // Unknown or null ids fall back by role: drawable(null, true) gives the AURÉA image,
            // drawable("x", false) the NOVA image.
            default -> manager ? R.drawable.anima_portrait_manager_aurea : R.drawable.anima_portrait_nova;
        };
    }
}
