/*
 * Holds the fixed choices for configuring an assistant: capabilities, tones, autonomy levels and a
 * table of specialties. Each specialty has a group, an appearance key and eight scores that line
 * up by index with CAPABILITIES. The two lookups scan linearly and fall back to the first entry,
 * so an unknown or null id still resolves to something. All lists are wrapped as unmodifiable, and
 * the class cannot be instantiated.
 */
package tech.calnolix.portal;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class NativeAssistantCatalog {
    /**
     * priorities holds one score per capability, in the same order as CAPABILITIES; every specialty
     * shown here has exactly eight.
     */
    record Specialty(String id, String label, String group, String description, String appearance, int[] priorities) {
        /**
         * capability is an index into CAPABILITIES, not an id. Example: copywriting's priority(2),
         * which is writing, returns 100. An index below 0 or above 7 throws
         * ArrayIndexOutOfBoundsException.
         */
        int priority(int capability) {
            return priorities[capability];
        }
    }

    /**
     * id is matched by the lookups, and label is the text shown to users.
     */
    record Option(String id, String label) {
    }

    /**
     * The order here fixes the meaning of each slot in Specialty.priorities: code is index 0 and
     * verification is index 7. Reordering this list changes what every score means.
     */
    static final List<Option> CAPABILITIES = Collections.unmodifiableList(Arrays.asList(
            new Option("code", "Code & développement"),
            new Option("analysis", "Analyse & raisonnement"),
            new Option("writing", "Rédaction"),
            new Option("organization", "Organisation"),
            new Option("creativity", "Créativité"),
            new Option("research", "Recherche"),
            new Option("communication", "Communication"),
            new Option("verification", "Vérification")
    ));

    /**
     * optionIndex falls back to index 0, so professional is the default tone.
     */
    static final List<Option> TONES = Collections.unmodifiableList(Arrays.asList(
            new Option("professional", "Professionnel"),
            new Option("friendly", "Chaleureux"),
            new Option("concise", "Concis"),
            new Option("detailed", "Pédagogique")
    ));

    /**
     * Unknown ids resolve to index 0, guided.
     */
    static final List<Option> AUTONOMIES = Collections.unmodifiableList(Arrays.asList(
            new Option("guided", "Accompagné"),
            new Option("balanced", "Équilibré"),
            new Option("proactive", "Proactif")
    ));

    /**
     * The first entry, general, is the fallback for specialty. Four group labels recur and
     * appearance keys are shared among entries. Scores in the table range from 25 to 100. Calling
     * add or set on this list throws UnsupportedOperationException.
     */
    static final List<Specialty> SPECIALTIES = Collections.unmodifiableList(Arrays.asList(
            new Specialty("general", "Assistant polyvalent", "Organisation & entreprise",
                    "Un partenaire pour analyser, rédiger et organiser vos missions.", "nova",
                    new int[] {65, 80, 75, 85, 70, 70, 80, 75}),
            new Specialty("development", "Développement logiciel", "Technique",
                    "Code, débogage, architecture et maintenance.", "code",
                    new int[] {95, 90, 60, 70, 65, 80, 55, 90}),
            new Specialty("websites", "Création de sites", "Technique",
                    "Sites web, pages, interactions et mise en ligne.", "code",
                    new int[] {90, 80, 80, 70, 95, 65, 75, 85}),
            new Specialty("seo", "Référencement naturel", "Création & communication",
                    "Audits SEO, structure, contenu et visibilité.", "sage",
                    new int[] {70, 95, 85, 75, 65, 90, 70, 85}),
            new Specialty("legal", "Documentation juridique", "Expertise",
                    "Recherche, compréhension et préparation de documents.", "sage",
                    new int[] {35, 90, 90, 80, 40, 95, 75, 100}),
            new Specialty("secretarial", "Secrétariat", "Organisation & entreprise",
                    "Courriers, rendez-vous, comptes rendus et classement.", "ava",
                    new int[] {25, 60, 90, 95, 50, 65, 95, 85}),
            new Specialty("marketing", "Marketing", "Création & communication",
                    "Positionnement, campagnes et plans de communication.", "nova",
                    new int[] {45, 85, 85, 75, 95, 80, 90, 70}),
            new Specialty("administration", "Gestion administrative", "Organisation & entreprise",
                    "Documents, dossiers et suivi opérationnel.", "eli",
                    new int[] {30, 80, 85, 100, 35, 70, 75, 95}),
            new Specialty("cybersecurity", "Sécurité informatique", "Technique",
                    "Contrôles, configuration et prévention.", "sentinel",
                    new int[] {90, 95, 65, 75, 45, 90, 60, 100}),
            new Specialty("sales", "Développement commercial", "Organisation & entreprise",
                    "Argumentaires, prospects et suivi des opportunités.", "alex",
                    new int[] {30, 75, 80, 90, 70, 70, 100, 75}),
            new Specialty("customer-support", "Relation client", "Organisation & entreprise",
                    "Réponses, suivi des demandes et base de connaissances.", "ava",
                    new int[] {35, 75, 90, 85, 55, 80, 100, 90}),
            new Specialty("copywriting", "Rédaction professionnelle", "Création & communication",
                    "Pages, articles, annonces et messages de marque.", "nova",
                    new int[] {30, 75, 100, 70, 95, 85, 90, 80}),
            new Specialty("social-media", "Réseaux sociaux", "Création & communication",
                    "Calendriers éditoriaux et contenus adaptés aux plateformes.", "nova",
                    new int[] {35, 75, 90, 90, 100, 70, 95, 75}),
            new Specialty("advertising", "Publicité", "Création & communication",
                    "Briefs, textes d’annonces, ciblage et préparation de campagnes.", "alex",
                    new int[] {45, 95, 95, 75, 90, 85, 85, 80}),
            new Specialty("data-analysis", "Analyse de données", "Expertise",
                    "Tableaux, indicateurs, tendances et synthèses.", "sage",
                    new int[] {90, 100, 65, 80, 55, 90, 60, 95}),
            new Specialty("finance", "Analyse financière", "Expertise",
                    "Budgets, coûts, tableaux de suivi et hypothèses.", "eli",
                    new int[] {60, 100, 75, 90, 35, 85, 65, 100}),
            new Specialty("accounting", "Préparation comptable", "Expertise",
                    "Classement des pièces et contrôles de cohérence.", "eli",
                    new int[] {45, 95, 70, 100, 25, 75, 55, 100}),
            new Specialty("invoicing", "Devis & facturation", "Organisation & entreprise",
                    "Préparation et suivi des documents commerciaux.", "eli",
                    new int[] {30, 85, 80, 95, 25, 60, 70, 100}),
            new Specialty("project-management", "Gestion de projet", "Organisation & entreprise",
                    "Découpage, priorités, dépendances et suivi.", "atlas",
                    new int[] {50, 90, 75, 100, 60, 80, 95, 85}),
            new Specialty("research", "Recherche documentaire", "Expertise",
                    "Sources, comparaisons et synthèses argumentées.", "sage",
                    new int[] {50, 95, 85, 80, 60, 100, 70, 95}),
            new Specialty("translation", "Traduction & langues", "Création & communication",
                    "Traduction, adaptation et relecture multilingue.", "ava",
                    new int[] {25, 80, 100, 70, 75, 90, 95, 90}),
            new Specialty("editing", "Correction & relecture", "Création & communication",
                    "Clarté, cohérence, grammaire et qualité éditoriale.", "ava",
                    new int[] {25, 85, 100, 75, 70, 85, 90, 100}),
            new Specialty("design", "Design & expérience utilisateur", "Création & communication",
                    "Interfaces, parcours et cohérence visuelle.", "nova",
                    new int[] {70, 85, 70, 75, 100, 80, 85, 90}),
            new Specialty("automation", "Automatisation", "Technique",
                    "Procédures répétitives et flux de travail.", "atlas",
                    new int[] {100, 90, 60, 95, 70, 75, 55, 95}),
            new Specialty("it-support", "Assistance informatique", "Technique",
                    "Diagnostic, procédures et dépannage.", "sentinel",
                    new int[] {80, 95, 65, 80, 45, 85, 90, 95}),
            new Specialty("human-resources", "Ressources humaines", "Organisation & entreprise",
                    "Fiches de poste, préparation et organisation RH.", "ava",
                    new int[] {30, 80, 90, 95, 65, 85, 100, 90}),
            new Specialty("training", "Formation & pédagogie", "Expertise",
                    "Parcours d’apprentissage et supports de formation.", "sage",
                    new int[] {45, 85, 95, 90, 90, 85, 100, 85}),
            new Specialty("ecommerce", "Commerce en ligne", "Organisation & entreprise",
                    "Fiches produit, catalogue et parcours d’achat.", "alex",
                    new int[] {60, 85, 95, 90, 85, 75, 90, 85}),
            new Specialty("real-estate", "Immobilier", "Expertise",
                    "Dossiers, annonces et suivi des demandes.", "atlas",
                    new int[] {25, 85, 95, 90, 70, 85, 95, 90}),
            new Specialty("construction", "Artisanat & bâtiment", "Expertise",
                    "Dossiers chantier, prestations et organisation.", "atlas",
                    new int[] {35, 90, 80, 95, 50, 85, 80, 100}),
            new Specialty("quality", "Contrôle qualité", "Technique",
                    "Vérifications, critères d’acceptation et rapports.", "sentinel",
                    new int[] {65, 100, 75, 90, 40, 85, 65, 100}),
            new Specialty("custom", "Spécialité personnalisée", "Organisation & entreprise",
                    "Un rôle défini par vos propres consignes.", "nova",
                    new int[] {60, 75, 75, 80, 65, 70, 80, 85})
    ));

    /**
     * Private so the class only serves its static members.
     */
    private NativeAssistantCatalog() {
    }

    /**
     * Returns the first specialty whose id equals the argument. Example: specialty("finance")
     * returns the finance entry, while specialty(null) or specialty("unknown") returns general.
     */
    static Specialty specialty(String id) {
        for (Specialty candidate : SPECIALTIES) {
            // Calling equals on the candidate's id means a null argument simply doesn't match
            // instead of throwing.
            if (candidate.id().equals(id)) {
                return candidate;
            }
        }
        // Falls back to index 0 rather than returning null, so callers never need a null check.
        return SPECIALTIES.get(0);
    }

    /**
     * Returns the position of the first option with that id. Example: optionIndex(TONES,
     * "concise") is 2, and optionIndex(AUTONOMIES, "x") is 0.
     */
    static int optionIndex(List<Option> options, String id) {
        for (int index = 0; index < options.size(); index += 1) {
            // A null id never matches, because equals is called on the stored id.
            if (options.get(index).id().equals(id)) {
                return index;
            }
        }
        // An unknown id gives 0 even when the list is empty, so a caller using the index on an
        // empty list would get an out-of-range position.
        return 0;
    }
}
