package tech.calnolix.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static tech.calnolix.portal.BusinessActivityTest.click;
import static tech.calnolix.portal.BusinessActivityTest.dialog;
import static tech.calnolix.portal.BusinessActivityTest.find;
import static tech.calnolix.portal.BusinessActivityTest.first;
import static tech.calnolix.portal.BusinessActivityTest.open;
import static tech.calnolix.portal.BusinessActivityTest.screen;
import static tech.calnolix.portal.BusinessActivityTest.signIn;
import static tech.calnolix.portal.BusinessActivityTest.texts;
import static tech.calnolix.portal.StandIns.await;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The shop's jobs from the Business menu, against the shop catalogue (stubs/host/standin/ShopCatalog)
 * and the Business stand-in, which never takes a payment; and NativeShopCatalog's parsing rules.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    private static View shop(BusinessActivity activity) {
        click(screen(activity), "Menu Anima Business");
        click(dialog(), "Boutique");
        return dialog();
    }

    @Test public void freeManagerIsInstalledOnThePcAndListedAmongThePurchases() throws Exception {
        signIn();
        View shop = shop(open());
        await(700, () -> texts(shop).contains("AURÉA · Direction\nManager · Édition événement"));
        assertTrue(texts(shop).contains("3 exemplaires disponibles") && texts(shop).contains("Offert"));
        click(shop, "Obtenir ce profil");
        click(shop, "Je souhaite obtenir et installer ce profil.");
        click(shop, "Installer sur le PC");
        await(700, () -> texts(shop).contains("Profil installé dans votre équipe"));
        click(shop, "Mes achats");
        await(700, () -> texts(shop).contains("AURÉA · Direction\nPaiement confirmé\nProfil offert"));
    }

    @Test public void paidAgentOrderWaitsForAPaymentThatNeverComes() throws Exception {
        signIn();
        BusinessActivity activity = open();
        View shop = shop(activity);
        await(700, () -> texts(shop).contains("AVA · Accueil client\nAgent spécialiste"));
        click(shop, "Choisir cette offre");
        click(shop, "Continuer avec PayPal");
        assertEquals("Confirmez les conditions pour continuer.", ShadowToast.getTextOfLatestToast());
        click(shop, "J’accepte le tarif");
        click(shop, "Continuer avec PayPal");
        await(700, () -> texts(shop).contains("Confirmation en attente"));
        assertFalse(texts(shop).contains("Continuer avec PayPal"));
        click(shop, "Vérifier la livraison");
        await(700, () -> texts(shop).contains("Confirmation en attente") && texts(shop).contains("Référence · "));
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(shop, "Mes achats");
        await(700, () -> texts(shop).contains("AVA · Accueil client\nPaiement en attente\nAbonnement"));
    }

    @Test public void websitesShowTheirPicturesFilterAndARentalNeedsBothConsents() throws Exception {
        signIn();
        View shop = shop(open());
        click(shop, "Sites web");
        await(700, () -> texts(shop).contains("Maison Cendre"));
        assertTrue(texts(shop).indexOf("Atelier Lumière") < texts(shop).indexOf("Maison Cendre"));
        await(700, () -> ((ImageView) find(shop, "Page d’accueil du site Atelier Lumière")).getDrawable() != null);
        first(shop, EditText.class).setText("chantiers");
        assertFalse(texts(shop).contains("Maison Cendre"));
        click(shop, "Louer ce site");
        assertTrue(texts(shop).contains("Location du site\nAtelier Lumière"));
        click(shop, "J’accepte le tarif");
        click(shop, "Continuer avec PayPal");
        assertEquals("Confirmez les conditions pour continuer.", ShadowToast.getTextOfLatestToast());
        click(shop, "Je demande expressément le démarrage");
        click(shop, "Continuer avec PayPal");
        await(700, () -> texts(shop).contains("Confirmation en attente"));
        click(shop, "Mes achats");
        await(700, () -> texts(shop).contains("atelier-lumiere\nPaiement en attente\nLocation"));
    }

    @Test public void domainNameIsCheckedOrderedAndThenTaken() throws Exception {
        signIn();
        View shop = shop(open());
        click(shop, "Domaines");
        await(700, () -> texts(shop).contains("Votre nom.subdomains.example"));
        EditText name = first(shop, EditText.class);
        name.setText("-atelier");
        click(shop, "Vérifier la disponibilité");
        assertNotNull(name.getError());
        name.setText(" Mon-Atelier ");
        click(shop, "Vérifier la disponibilité");
        await(700, () -> texts(shop).contains("Votre offre\nmon-atelier.subdomains.example"));
        click(shop, "J’accepte le tarif");
        click(shop, "Continuer avec PayPal");
        await(700, () -> texts(shop).contains("Confirmation en attente"));
        click(shop, "Domaines");
        await(700, () -> texts(shop).contains("Vérifier la disponibilité"));
        first(shop, EditText.class).setText("mon-atelier");
        click(shop, "Vérifier la disponibilité");
        await(700, () -> texts(shop).contains("Ce nom est déjà réservé."));
    }

    @Test public void dnsOpensFromTheDomainsTabAndItsExpiredSessionSignsBusinessOut() throws Exception {
        signIn();
        BusinessActivity activity = open();
        View shop = shop(activity);
        click(shop, "Domaines");
        click(shop, "Gérer mes DNS dans l’application");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(NativeDnsActivity.REQUEST_CODE, started.requestCode);
        BusinessActivityTest.remember("cd".repeat(32));
        NativeDnsActivity dns = Robolectric.buildActivity(NativeDnsActivity.class, started.intent).setup().get();
        await(700, dns::isFinishing);
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(dns).getResultCode(), null);
        assertTrue(activity.isFinishing());
        assertEquals(BusinessActivity.RESULT_AUTH, shadowOf(activity).getResultCode());
    }

    private static void invalid(ThrowingRead read) throws Exception {
        try {
            read.run();
            fail();
        } catch (IOException expected) {
            assertEquals("La boutique a renvoyé une réponse indisponible ou invalide.", expected.getMessage());
        }
    }

    private interface ThrowingRead { void run() throws Exception; }

    private static JSONObject offer(String id, String currency, String type, String interval, Object price) throws Exception {
        return new JSONObject().put("id", id).put("currency", currency).put("type", type).put("interval", interval)
                .put("priceCents", price).put("setupCents", 0).put("available", true);
    }

    @Test public void agentCatalogueKeepsOnlyWellFormedProductsAndOffers() throws Exception {
        JSONArray offers = new JSONArray()
                .put(offer("mois", "EUR", "subscription", "month", 900))
                .put(offer("dollars", "USD", "one-time", "", 900))
                .put(offer("semaine", "EUR", "subscription", "week", 900))
                .put(offer("unique-mois", "EUR", "one-time", "month", 900))
                .put(offer("decimal", "EUR", "one-time", "", 9.5))
                .put(offer("negatif", "EUR", "one-time", "", -1))
                .put(offer("Mauvais Id", "EUR", "one-time", "", 0));
        for (int i = 0; i < 12; i++) offers.put(offer("an-" + i, "EUR", "subscription", "year", 100));
        JSONObject root = new JSONObject().put("checkoutAvailable", "true").put("products", new JSONArray()
                .put(new JSONObject().put("id", "Id Refusé").put("name", "Refusé"))
                .put("pas un objet")
                .put(new JSONObject().put("id", "nova").put("name", " NOVA\u0007 · Veille ").put("role", "manager")
                        .put("stockRemaining", -1).put("appearance", "../ava").put("offers", offers)));
        NativeShopCatalog.AgentCatalog catalog = NativeShopCatalog.readAgents(root);
        assertFalse(catalog.checkoutAvailable());
        assertEquals(1, catalog.products().size());
        NativeShopCatalog.Agent nova = catalog.products().get(0);
        assertEquals(List.of("NOVA · Veille", "", true), List.of(nova.name(), nova.appearance(), nova.manager()));
        assertNull(nova.stock());
        // Of the first 16 offers: the monthly one, the free one with an unusable id and nine yearly ones.
        assertEquals(11, nova.offers().size());
        assertEquals(List.of("mois", ""), List.of(nova.offers().get(0).id(), nova.offers().get(1).id()));
        invalid(() -> NativeShopCatalog.readAgents(new JSONObject()
                .put("products", new JSONArray(Collections.nCopies(601, new JSONObject())))));
    }

    @Test public void websiteCatalogueSortsByOrderAndKeepsOnlyFirstPartyLinks() throws Exception {
        String media = "https://shop.example/cms/media.php?id=" + "0a".repeat(16);
        JSONObject root = new JSONObject().put("ok", true).put("currency", "EUR").put("products", new JSONArray()
                .put(new JSONObject().put("id", "b").put("collection", "ready").put("name", "B").put("display_order", 2)
                        .put("image", "/assets/b.png?v=2").put("preview_url", "/modeles/flash/b/")
                        .put("owner_price_cents", 100).put("owner_available", true)
                        .put("rental_monthly_cents", "9").put("rental_available", true)
                        .put("stock", new JSONObject().put("limited", true).put("remaining", 1)))
                .put(new JSONObject().put("id", "a").put("collection", "limited").put("name", "A").put("display_order", 1)
                        .put("image", media).put("preview_url", "https://autre.example/modeles/flash/a/"))
                .put(new JSONObject().put("id", "c").put("collection", "vintage").put("name", "C"))
                .put(new JSONObject().put("id", "d").put("collection", "exclusive").put("name", "D").put("display_order", 1)
                        .put("image", "assets/d.webp").put("preview_url", "/modeles/exclusive/d")));
        List<NativeShopCatalog.Website> sites = NativeShopCatalog.readWebsites(root);
        assertEquals(List.of("a", "d", "b"), sites.stream().map(NativeShopCatalog.Website::id).toList());
        assertEquals(List.of(media, ""), List.of(sites.get(0).image(), sites.get(0).preview()));
        assertEquals(List.of("https://shop.example/assets/d.webp", ""), List.of(sites.get(1).image(), sites.get(1).preview()));
        NativeShopCatalog.Website b = sites.get(2);
        assertEquals(List.of("", "https://shop.example/modeles/flash/b/", true, false, 1),
                List.of(b.image(), b.preview(), b.ownerAvailable(), b.rentalAvailable(), b.stock()));
        for (String foreign : new String[] {"//shop.example/assets/a.png", "https://shop.example:443/assets/a.png",
                "/assets/../a.png", "/assets/%2e.png", "http://shop.example/assets/a.png", "/assets/a.gif",
                "https://shop.example/cms/media.php?id=" + "0a".repeat(16) + "&x=1"}) {
            assertEquals(foreign, "", NativeShopCatalog.imageUrl(foreign));
        }
        invalid(() -> NativeShopCatalog.readWebsites(new JSONObject(root.toString()).put("currency", "USD")));
        invalid(() -> NativeShopCatalog.readWebsites(new JSONObject(root.toString()).put("ok", false)));
    }

    @Test public void domainOfferAndPurchaseListsFollowTheirFixedShapes() throws Exception {
        JSONObject offer = new JSONObject().put("id", "ux-pro-subdomain-monthly").put("parentDomain", "subdomains.example")
                .put("currency", "EUR").put("interval", "month").put("priceCents", 300).put("ready", true)
                .put("presentation", new JSONObject().put("termsUrl", "/legal/offre-ux-pro-2025-01-01.html?v=1"));
        JSONObject domain = new JSONObject().put("ok", true).put("offer", offer);
        assertEquals("", NativeShopCatalog.readDomain(domain).termsUrl());
        invalid(() -> NativeShopCatalog.readDomain(new JSONObject(domain.toString())
                .put("offer", new JSONObject(offer.toString()).put("parentDomain", "autre.example"))));

        List<NativeShopCatalog.Agent> agents = NativeShopCatalog.readAgents(new JSONObject().put("products",
                new JSONArray().put(new JSONObject().put("id", "ava-accueil").put("name", "AVA")))).products();
        List<NativeShopCatalog.Purchase> bought = NativeShopCatalog.readPurchases(NativeShopCatalog.PrivateRoute.AGENT_PURCHASES,
                new JSONObject().put("purchases", new JSONArray()
                        .put(new JSONObject().put("id", "p1").put("productId", "ava-accueil").put("type", "subscription").put("status", "pending"))
                        .put(new JSONObject().put("id", "p2").put("productId", "inconnu").put("free", true).put("type", "subscription").put("status", "active"))
                        .put(new JSONObject().put("id", "p3").put("productId", ""))), agents);
        assertEquals(List.of(new NativeShopCatalog.Purchase("agent", "p1", "AVA", "Paiement en attente", "Abonnement"),
                new NativeShopCatalog.Purchase("agent", "p2", "inconnu", "Paiement confirmé", "Profil offert")), bought);
        List<NativeShopCatalog.Purchase> sites = NativeShopCatalog.readPurchases(NativeShopCatalog.PrivateRoute.WEBSITE_PURCHASES,
                new JSONObject().put("purchases", new JSONArray().put(new JSONObject().put("id", "w1").put("name", "")
                        .put("productId", "atelier").put("mode", "owner").put("downloadAvailable", true).put("status", "refunded"))), agents);
        assertEquals(new NativeShopCatalog.Purchase("website", "w1", "atelier", "État à vérifier",
                "Achat propriétaire · téléchargement disponible"), sites.get(0));
        List<NativeShopCatalog.Purchase> names = NativeShopCatalog.readPurchases(NativeShopCatalog.PrivateRoute.DOMAIN_PURCHASES,
                new JSONObject().put("requests", new JSONArray()
                        .put(new JSONObject().put("id", "d1").put("domain", "atelier.subdomains.example")
                                .put("provisionStatus", "dns_pending").put("billingStatus", "failed"))
                        .put(new JSONObject().put("id", "d2").put("domain", "atelier.autre.example"))), agents);
        assertEquals(List.of(new NativeShopCatalog.Purchase("domain", "d1", "atelier.subdomains.example",
                "Paiement échoué", "Propagation du nom en cours")), names);
        invalid(() -> NativeShopCatalog.readPurchases(NativeShopCatalog.PrivateRoute.DOMAIN_PURCHASES,
                new JSONObject().put("purchases", new JSONArray()), agents));
        invalid(() -> NativeShopCatalog.readPurchases(NativeShopCatalog.PrivateRoute.AGENT_PURCHASES,
                new JSONObject().put("purchases", new JSONArray(Collections.nCopies(513, new JSONObject()))), agents));
    }
}
