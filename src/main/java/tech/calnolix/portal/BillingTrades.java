/*
 * Supplies a fixed table of services grouped by trade, each with a default billing unit, plus the
 * list of selectable units and a normaliser for search text. search decomposes text with NFD, so
 * an accented letter splits into a base letter and combining marks. It then deletes the marks,
 * lowercases with French rules, maps ² and ³ to 2 and 3, and trims. For example, "Élagage" becomes
 * "elagage" and "m²" becomes "m2". The superscripts need explicit replacement because NFD leaves
 * them intact, and the ligature œ stays unchanged.
 */
package tech.calnolix.portal;

import java.text.Normalizer;
import java.util.Locale;

/** Built-in catalogue of trade services and their billing units. */
final class BillingTrades {
    /**
     * One catalogue entry: the trade heading it sits under, the service wording, and its unit,
     * always one of UNITS.
     */
    record Service(String trade,String description,String unit){}
    /**
     * Units offered for a line. Every unit used in ALL is listed here, while jour, kg and km
     * appear only here. The symbols ² and ³ are the ones search folds to digits.
     */
    static final String[] UNITS={"m²","m linéaire","m³","unité","forfait","heure","jour",
            "arbre","fenêtre","pièce","kg","tonne","km","lot"};
    /**
     * Fifty-one entries, with each trade's services kept together in declaration order, ending
     * with the general "Tous métiers" group that applies to any trade. Descriptions use
     * typographic apostrophes, which search does not alter.
     */
    static final Service[] ALL={
            s("Couverture","Dépose de la couverture existante","m²"),
            s("Couverture","Fourniture et pose de tuiles","m²"),
            s("Couverture","Fourniture et pose d’ardoises","m²"),
            s("Couverture","Remplacement de tuiles endommagées","unité"),
            s("Couverture","Pose d’un écran de sous-toiture","m²"),
            s("Couverture","Réfection du faîtage","m linéaire"),
            s("Couverture","Reprise d’étanchéité autour de la cheminée","forfait"),
            s("Couverture","Recherche de fuite et diagnostic de toiture","forfait"),
            s("Entretien de toiture","Nettoyage et démoussage de toiture","m²"),
            s("Entretien de toiture","Traitement hydrofuge de toiture","m²"),
            s("Entretien de toiture","Préparation et peinture de toiture","m²"),
            s("Zinguerie","Dépose et remplacement de gouttières","m linéaire"),
            s("Zinguerie","Nettoyage des gouttières","m linéaire"),
            s("Zinguerie","Pose de descentes d’eaux pluviales","m linéaire"),
            s("Fenêtres de toit","Fourniture et pose d’une fenêtre de toit avec raccord d’étanchéité","fenêtre"),
            s("Fenêtres de toit","Remplacement d’une fenêtre de toit","fenêtre"),
            s("Façade et maçonnerie","Nettoyage de façade","m²"),
            s("Façade et maçonnerie","Ravalement de façade avec préparation du support","m²"),
            s("Façade et maçonnerie","Réparation des fissures","m linéaire"),
            s("Façade et maçonnerie","Application d’un enduit de façade","m²"),
            s("Façade et maçonnerie","Nettoyage et reprise d’un muret","m²"),
            s("Peinture intérieure","Protection du chantier et préparation des supports","forfait"),
            s("Peinture intérieure","Rebouchage et ponçage des murs","m²"),
            s("Peinture intérieure","Mise en peinture des murs intérieurs","m²"),
            s("Peinture intérieure","Mise en peinture des plafonds","m²"),
            s("Peinture extérieure","Mise en peinture de façade","m²"),
            s("Peinture extérieure","Préparation et peinture d’un muret","m²"),
            s("Peinture extérieure","Ponçage et peinture de volets","unité"),
            s("Peinture extérieure","Mise en peinture des boiseries extérieures","m²"),
            s("Élagage et abattage","Élagage et taille raisonnée","arbre"),
            s("Élagage et abattage","Abattage d’un arbre","arbre"),
            s("Élagage et abattage","Démontage avec rétention","arbre"),
            s("Élagage et abattage","Dessouchage ou rognage de souche","unité"),
            s("Élagage et abattage","Broyage et évacuation des branches","m³"),
            s("Paysage et jardins","Taille de haie","m linéaire"),
            s("Paysage et jardins","Tonte de pelouse","m²"),
            s("Paysage et jardins","Débroussaillage du terrain","m²"),
            s("Paysage et jardins","Création de massif et plantation","m²"),
            s("Paysage et jardins","Fourniture et plantation d’arbustes","unité"),
            s("Paysage et jardins","Pose de clôture","m linéaire"),
            s("Horlogerie","Diagnostic du mouvement","forfait"),
            s("Horlogerie","Révision, nettoyage et réglage du mouvement","forfait"),
            s("Horlogerie","Remplacement de la pile et contrôle d’étanchéité","unité"),
            s("Horlogerie","Fourniture de pièces de rechange","pièce"),
            s("Horlogerie","Restauration d’horloge en atelier","heure"),
            s("Tous métiers","Main-d’œuvre","heure"),
            s("Tous métiers","Déplacement","forfait"),
            s("Tous métiers","Fourniture de matériaux","lot"),
            s("Tous métiers","Montage et démontage de l’échafaudage","forfait"),
            s("Tous métiers","Tri, transport et traitement des déchets de chantier","tonne"),
            s("Tous métiers","Nettoyage de fin de chantier","forfait")
    };
    /**
     * Short factory that keeps the table compact; the arguments are trade, description and unit,
     * in that order.
     */
    private static Service s(String t,String d,String u){return new Service(t,d,u);}
    /** Strips accents and folds superscripts so searches match regardless of diacritics. */
    static String search(String s){return Normalizer.normalize(s,Normalizer.Form.NFD)
            .replaceAll("\\p{M}","").toLowerCase(Locale.FRANCE).replace("²","2").replace("³","3").trim();}
}
