/*
 * Keeps the billing catalogue as one JSON object holding a schema number, an optional company
 * profile, and maps of clients and documents keyed by id, and saves it through MailVault under
 * "catalog". Logos and issued PDFs are stored apart under "files/", each named by the hex SHA-256
 * of its bytes, so the JSON holds only references. Every to-JSON converter passes text through
 * field, which normalises and bounds it, while the from-JSON converters read the stored shape with
 * strict getters. verify chains both directions to re-check a loaded catalogue. Edits reach disk
 * only when commit is called.
 */
package tech.calnolix.portal;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Local catalogue of company, clients and documents, with logos and PDFs kept as SHA-256 addressed files. */
final class BillingStore {
    /**
     * One bound of 16 MiB (16,777,216 bytes) applies both to the serialised catalogue and to each
     * stored file.
     */
    static final int LIMIT = 16 * 1024 * 1024;
    /**
     * logos caches logo bytes by hash, so the company copy inside every document reuses one read
     * instead of loading the same file again.
     */
    final MailVault vault; final Map<String,byte[]> logos=new HashMap<>();
    final JSONObject data,clients,documents;
    /**
     * A null array starts a fresh catalogue at schema 1 with empty client and document maps and no
     * company. Otherwise the bytes are parsed as UTF-8 JSON, and any other schema is rejected.
     */
    BillingStore(MailVault vault,byte[] old)throws Exception{this.vault=vault;
        data=old==null?new JSONObject().put("schema",1).put("clients",new JSONObject()).put("documents",new JSONObject()):
                new JSONObject(new String(old,StandardCharsets.UTF_8));
        Billing.require(data.getInt("schema")==1,"Version du dossier incompatible.");
        // clients and documents are live views into data, so edits made through them appear in the
        // next catalog() output.
        clients=data.getJSONObject("clients"); documents=data.getJSONObject("documents");}
    BillingStore(MailVault vault)throws Exception{this(vault,Files.exists(vault.path("catalog"))?vault.read("catalog"):null);}
    boolean empty(){return clients.length()==0&&documents.length()==0&&!data.has("company");}
    /**
     * The limit is measured on UTF-8 bytes, so accented characters count for more than one unit.
     */
    byte[] catalog(){byte[] out=data.toString().getBytes(StandardCharsets.UTF_8);
        Billing.require(out.length<=LIMIT,"Le répertoire local atteint sa capacité. Exportez vos documents avant de poursuivre.");
        return out;}
    void commit()throws Exception{vault.write("catalog",catalog());}
    static String hash(byte[] data)throws Exception{return Account.hex(MessageDigest.getInstance("SHA-256").digest(data));}
    /**
     * Empty files are refused, so "" never names a stored file and can mean "no logo". Identical
     * bytes hash to the same reference, so storing them twice writes once and both users share the
     * file.
     */
    String blob(byte[] data)throws Exception{Billing.require(data.length>0&&data.length<=LIMIT,"Fichier trop volumineux. Réduisez le logo ou le nombre de lignes.");
        String ref=hash(data); if(!Files.exists(vault.path("files/"+ref))) vault.write("files/"+ref,data); return ref;}
    /**
     * Only 64 lowercase hex characters are accepted, so a reference adds no path separators.
     * Re-hashing after the read rejects a file whose bytes no longer match its name.
     */
    byte[] get(String ref)throws Exception{Billing.require(ref.matches("[a-f0-9]{64}"),"Référence de document invalide."); byte[] data=vault.read("files/"+ref);
        Billing.require(hash(data).equals(ref),"Document endommagé."); return data;}
    /**
     * CRLF and lone CR become LF, and tabs become spaces, before the length check, so "a\r\nb"
     * becomes "a\nb" of length 3. The pattern then rejects the remaining C0 controls other than
     * LF, DEL, and the Unicode bidirectional embedding, override and isolate characters.
     */
    private static String field(String s,int max){String v=Billing.clean(s).replace("\r\n","\n").replace('\r','\n').replace('\t',' ');
        Billing.require(v.length()<=max,"Un champ dépasse la limite de "+max+" caractères.");
        Billing.require(!v.matches("(?s).*[\\x00-\\x09\\x0B-\\x1F\\x7F\\u202A-\\u202E\\u2066-\\u2069].*"),"Retirez les caractères de contrôle du texte.");
        return v;}
    Billing.Company profile()throws Exception{return data.has("company")?company(data.getJSONObject("company")):new Billing.Company();}
    /**
     * Stores the logo through blob and keeps only its hash, or "" when there is none. The invoice
     * and quote counters are copied unchecked.
     */
    JSONObject company(Billing.Company c)throws Exception{return new JSONObject().put("name",field(c.name,300))
        .put("address",field(c.address,1200)).put("phone",field(c.phone,100)).put("email",field(c.email,320))
        .put("siret",field(c.siret,120)).put("vatId",field(c.vatId,120)).put("legal",field(c.legal,2000))
        .put("insurance",field(c.insurance,2000)).put("terms",field(c.terms,6000)).put("bank",field(c.bank,1000))
        .put("vatExemption",field(c.vatExemption,500)).put("nextInvoice",c.nextInvoice).put("nextQuote",c.nextQuote)
        .put("logo",c.logo==null||c.logo.length==0?"":blob(c.logo));}
    /**
     * Any missing key throws. A logo hash is resolved through the cache, or through get, which
     * fails on a damaged file.
     */
    Billing.Company company(JSONObject o)throws Exception{Billing.Company c=new Billing.Company();
        c.name=o.getString("name"); c.address=o.getString("address"); c.phone=o.getString("phone"); c.email=o.getString("email");
        c.siret=o.getString("siret"); c.vatId=o.getString("vatId"); c.legal=o.getString("legal"); c.insurance=o.getString("insurance");
        c.terms=o.getString("terms"); c.bank=o.getString("bank"); c.vatExemption=o.getString("vatExemption");
        c.nextInvoice=o.getInt("nextInvoice"); c.nextQuote=o.getInt("nextQuote"); String logo=o.getString("logo");
        if(!logo.isEmpty()){if(!logos.containsKey(logo))logos.put(logo,get(logo));c.logo=logos.get(logo);} return c;}
    JSONObject client(Billing.Client c)throws Exception{return new JSONObject().put("id",field(c.id,80)).put("name",field(c.name,300))
        .put("address",field(c.address,1200)).put("email",field(c.email,320)).put("phone",field(c.phone,100))
        .put("siret",field(c.siret,120)).put("notes",field(c.notes,5000)).put("professional",c.professional);}
    Billing.Client client(JSONObject o)throws Exception{Billing.Client c=new Billing.Client(); c.id=o.getString("id"); c.name=o.getString("name");
        c.address=o.getString("address"); c.email=o.getString("email"); c.phone=o.getString("phone");
        c.siret=o.getString("siret"); c.notes=o.getString("notes"); c.professional=o.getBoolean("professional"); return c;}
    /**
     * Saves full copies of company and client as they are now, so later profile edits leave the
     * document unchanged; the client copy has its notes cleared. At most 300 lines are allowed,
     * and amounts stay bounded strings, not parsed numbers.
     */
    JSONObject document(Billing.Doc d)throws Exception{Billing.require(d.lines.size()<=300,"Limitez un document à 300 prestations.");
        JSONArray lines=new JSONArray(); for(Billing.Line l:d.lines)lines.put(new JSONObject().put("description",field(l.description,2000))
            .put("unit",field(l.unit,50)).put("quantity",field(l.quantity,30)).put("price",field(l.price,30))
            .put("vat",field(l.vat,30))); return new JSONObject().put("id",field(d.id,80)).put("invoice",d.invoice)
            .put("number",field(d.number,80)).put("source",field(d.source,120)).put("clientId",field(d.clientId,80)).put("title",field(d.title,500)).put("date",field(d.date,30))
            .put("due",field(d.due,30)).put("serviceDate",field(d.serviceDate,30)).put("site",field(d.site,1200)).put("notes",field(d.notes,6000))
            .put("terms",field(d.terms,6000)).put("deposit",field(d.deposit,30)).put("order",field(d.order,180))
            .put("duration",field(d.duration,500)).put("waste",field(d.waste,3000)).put("company",company(d.company))
            .put("client",client(d.client).put("notes","")).put("lines",lines);}
    Billing.Doc document(JSONObject o)throws Exception{Billing.Doc d=new Billing.Doc(); d.id=o.getString("id");
        d.invoice=o.getBoolean("invoice"); d.number=o.getString("number"); d.source=o.getString("source");
        d.clientId=o.getString("clientId"); d.title=o.getString("title"); d.date=o.getString("date"); d.due=o.getString("due");
        d.serviceDate=o.getString("serviceDate"); d.site=o.getString("site"); d.notes=o.getString("notes"); d.terms=o.getString("terms");
        d.deposit=o.getString("deposit"); d.order=o.getString("order"); d.duration=o.getString("duration"); d.waste=o.getString("waste");
        d.company=company(o.getJSONObject("company")); d.client=client(o.getJSONObject("client")); JSONArray a=o.getJSONArray("lines");
        for(int i=0;i<a.length();i++){JSONObject l=a.getJSONObject(i);Billing.Line line=new Billing.Line();
            line.description=l.getString("description"); line.unit=l.getString("unit"); line.quantity=l.getString("quantity");
            line.price=l.getString("price"); line.vat=l.getString("vat"); d.lines.add(line);} return d;}
    Billing.Doc load(String id)throws Exception{Billing.require(documents.has(id),"Ce document n’est plus disponible."); return document(documents.getJSONObject(id));}
    /**
     * Only documents of the requested kind that carry a number count. The greatest date is taken
     * in string order, and "" is returned if none qualifies.
     */
    String lastDate(boolean invoice)throws Exception{String out="";for(Iterator<String>it=documents.keys();it.hasNext();){JSONObject o=documents.getJSONObject(it.next());
        if(o.getBoolean("invoice")==invoice&&!o.getString("number").isEmpty()&&o.getString("date").compareTo(out)>0)out=o.getString("date");} return out;}
    /**
     * A draft has an empty number and is refused. For an issued document, the "pdf" reference goes
     * through get and its hash check.
     */
    byte[] issuedPdf(String id)throws Exception{JSONObject o=documents.getJSONObject(id); Billing.require(!o.getString("number").isEmpty(),"Ce document est un brouillon."); return get(o.getString("pdf"));}
    /**
     * Gathers every referenced file: the current logo, each document's logo copy and each PDF. The
     * set removes duplicates and the "" no-logo placeholder.
     */
    Set<String> files()throws Exception{Set<String> out=new TreeSet<>(); if(data.has("company"))out.add(data.getJSONObject("company").getString("logo"));
        for(Iterator<String>i=documents.keys();i.hasNext();){JSONObject o=documents.getJSONObject(i.next());out.add(o.getJSONObject("company").getString("logo"));out.add(o.getString("pdf"));} out.remove(""); return out;}
    /**
     * Round-trips each record through both converters, so field limits also apply to stored data.
     * The profile logo must pass BillingPdf.checkLogo as well.
     */
    void verify()throws Exception{Billing.Company company=profile(); BillingPdf.checkLogo(company.logo); company(company);
        for(Iterator<String>it=clients.keys();it.hasNext();){String key=it.next();Billing.Client c=client(clients.getJSONObject(key));Billing.require(key.equals(c.id)&&!key.isEmpty(),"Fiche client invalide.");client(c);}
        // Drafts stop after the round trip. A single set holds invoice and quote numbers together,
        // so any repeated number fails.
        Set<String>numbers=new HashSet<>(); for(Iterator<String>it=documents.keys();it.hasNext();){String id=it.next();Billing.Doc d=load(id);Billing.require(id.equals(d.id)&&!id.isEmpty(),"Référence invalide.");document(d);if(d.number.isEmpty())continue;Billing.validate(d,true);
            // The number must be FAC or DEV, a hyphen, the first four characters of the date, a
            // hyphen and 5 to 9 digits, so the prefix is always nine characters.
            Billing.require(numbers.add(d.number)&&d.number.matches((d.invoice?"FAC":"DEV")+"-"+d.date.substring(0,4)+"-[0-9]{5,9}"),"Numérotation invalide.");
            // For a number ending in -00012, substring(9) gives 12. This must be positive and
            // below the next counter: nextInvoice 13 accepts it, while 12 rejects it.
            int seq=Integer.parseInt(d.number.substring(9));Billing.require(seq>0&&seq<(d.invoice?company.nextInvoice:company.nextQuote),"Compteur de documents invalide.");
            // The PDF must begin with the five ASCII bytes %PDF-.
            byte[]pdf=issuedPdf(id);Billing.require(pdf.length>=5&&new String(pdf,0,5,StandardCharsets.US_ASCII).equals("%PDF-"),"PDF invalide.");}}
}
