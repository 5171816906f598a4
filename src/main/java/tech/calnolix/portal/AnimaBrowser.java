package tech.calnolix.portal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ClientCertRequest;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.ProfileStore;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class AnimaBrowser extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String PREFIX = "AnimaVisit_", FIND_LINKS = "((page,query)=>{\n" +
        "  if(location.href!==page)return [];\n" +
        "  const clean=s=>s.replace(/[\\u0000-\\u001f\\u007f\\u200b-\\u200f\\u202a-\\u202e\\u2066-\\u2069]/g,' ').replace(/\\s+/g,' ').trim();\n" +
        "  const fold=s=>clean(s).normalize('NFD').replace(/[\\u0300-\\u036f]/g,'').toLowerCase().replace(/œ/g,'oe').replace(/[^a-z0-9]+/g,' ').trim();\n" +
        "  const q=fold(query), words=q.split(' ');\n" +
        "  if(!q)return [];\n" +
        "  const hits=[],seen=new Set();\n" +
        "  const links=document.links;\n" +
        "  for(let i=0;i<Math.min(links.length,2000);i++){\n" +
        "    const a=links[i];\n" +
        "    if(a.tagName!=='A'||a.matches('[download],[role=button]')||a.closest('[hidden],[inert],[aria-hidden=true],[aria-disabled=true]'))continue;\n" +
        "    const raw=a.getAttribute('href');\n" +
        "    if(!raw?.trim()||raw.length>2048||raw.trim()==='#')continue;\n" +
        "    let u;try{u=new URL(raw,document.baseURI)}catch(e){continue}\n" +
        "    if(u.protocol!=='https:'||u.port||u.username||u.password||u.href.length>2048||seen.has(u.href))continue;\n" +
        "    const name=clean((a.innerText||'').trim()||a.getAttribute('aria-label')||a.querySelector('img[alt]')?.alt||'');\n" +
        "    const label=fold(name);\n" +
        "    if(!label||name.length>160||!words.every(w=>label.includes(w)))continue;\n" +
        "    if(a.checkVisibility&&!a.checkVisibility({checkOpacity:true,checkVisibilityCSS:true,contentVisibilityAuto:true}))continue;\n" +
        "    let r=a.getBoundingClientRect(),l=r.left,t=r.top,b=r.bottom,h=r.right;\n" +
        "    for(let n=a;n&&h>l&&b>t;n=n.parentElement){\n" +
        "      const s=getComputedStyle(n);\n" +
        "      if(+s.opacity===0||s.visibility!=='visible'||s.pointerEvents==='none'||s.contentVisibility==='hidden'||s.clipPath==='inset(50%)'){h=l;break}\n" +
        "      if(n!==a&&n!==document.body&&n!==document.documentElement){\n" +
        "        const box=n.getBoundingClientRect();\n" +
        "        if(/hidden|clip/.test(s.overflowX)){l=Math.max(l,box.left);h=Math.min(h,box.right)}\n" +
        "        if(/hidden|clip/.test(s.overflowY)){t=Math.max(t,box.top);b=Math.min(b,box.bottom)}\n" +
        "      }\n" +
        "    }\n" +
        "    if(h-l<2||b-t<2||h+scrollX<=0||b+scrollY<=0||l+scrollX>=document.documentElement.scrollWidth)continue;\n" +
        "    seen.add(u.href);hits.push({name,url:u.href,rank:label===q?0:label.startsWith(q)?1:2});\n" +
        "  }\n" +
        "  return hits.sort((a,b)=>a.rank-b.rank).slice(0,12);\n" +
        "})\n",
    VISIBLE_TEXT = "((page)=>{\n" +
        "  if(location.href!==page||!document.body)return '';\n" +
        "  const skip='script,style,noscript,template,iframe,object,embed,canvas,svg,form,input,textarea,select,option,button,label,output,[contenteditable],[hidden],[inert],[aria-hidden=true],[role=textbox],[role=searchbox],[role=combobox],[role=spinbutton],[role=form],[role=dialog],[data-private],[data-sensitive]';\n" +
        "  const walk=document.createTreeWalker(document.body,NodeFilter.SHOW_TEXT),range=document.createRange();\n" +
        "  let out='',node,last=null;\n" +
        "  for(let i=0;i<12000&&out.length<10000&&(node=walk.nextNode());i++){\n" +
        "    const el=node.parentElement;\n" +
        "    if(!el||el.isContentEditable||el.closest(skip))continue;\n" +
        "    const value=node.data.slice(0,10000).replace(/\\s+/g,' ').trim();\n" +
        "    if(!value)continue;\n" +
        "    range.selectNodeContents(node);\n" +
        "    const r=range.getBoundingClientRect();\n" +
        "    let l=r.left,t=r.top,h=r.right,b=r.bottom;\n" +
        "    for(let n=el;n&&h>l&&b>t;n=n.parentElement){\n" +
        "      const s=getComputedStyle(n);\n" +
        "      if(+s.opacity===0||s.visibility!=='visible'||s.display==='none'||s.contentVisibility==='hidden'||s.clip!=='auto'||s.clipPath!=='none'||s.webkitTextSecurity&&s.webkitTextSecurity!=='none'){h=l;break}\n" +
        "      if(n!==document.body&&n!==document.documentElement){\n" +
        "        const box=n.getBoundingClientRect();\n" +
        "        if(/hidden|clip/.test(s.overflowX)){l=Math.max(l,box.left);h=Math.min(h,box.right)}\n" +
        "        if(/hidden|clip/.test(s.overflowY)){t=Math.max(t,box.top);b=Math.min(b,box.bottom)}\n" +
        "      }\n" +
        "    }\n" +
        "    if(h-l<1||b-t<2||h+scrollX<=0||b+scrollY<=0||l+scrollX>=document.documentElement.scrollWidth)continue;\n" +
        "    const block=el.closest('p,li,h1,h2,h3,h4,h5,h6,article,section,div,td,th,blockquote,pre');\n" +
        "    out+=(out?(block===last?' ':'\\n'):'')+value;\n" +
        "    last=block;\n" +
        "  }\n" +
        "  return out.slice(0,10000);\n" +
        "})\n";
    private static final Set<String> live = new HashSet<>();
    private static final Map<String, Launch> pending = new HashMap<>();
    private record Launch(String scope, long epoch, String url, String draft) {}
    private record Link(String name, String url) {}
    private AnimaState state;
    private WebView web;
    private TextView host, hint, excerpt, share, insert, links;
    private ScrollView intro;
    private EditText address;
    private ProgressBar loading;
    private LinearLayout container;
    private AlertDialog review;
    private String profile = "", draft = "", guard = "", shown = "";
    private boolean ready, closed; private long epoch;
    private final Handler main = new Handler(Looper.getMainLooper());

    static void open(Activity from, String url, String draft) {
        try {
            AnimaState state = new AnimaState(from);
            String id = UUID.randomUUID().toString();
            pending.put(id, new Launch(
                state.scope, state.epoch,
                url == null ? "" : url, draft == null ? "" : draft
            ));
            new Handler(Looper.getMainLooper()).postDelayed(
                () -> pending.remove(id), 30_000
            );
            from.startActivity(new Intent(from, AnimaBrowser.class).putExtra("visit", id));
        } catch (Exception e) {
            Toast.makeText(from, "Le navigateur est indisponible.", Toast.LENGTH_LONG).show();
        }
    }

    static boolean safe(String value) {
        if (!AnimaClient.link(value)) return false;
        try {
            URI uri = URI.create(value);
            // TLD letters and a 443 suffix reject hidden ports and opaque hostnames.
            String pattern = "[a-z0-9.-]+[.][a-z][a-z0-9-]*";
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            return host.matches(pattern) &&
                !host.endsWith(".localhost") && !host.endsWith(".local") &&
                !host.endsWith(".internal") && !host.contains("..") &&
                uri.getRawAuthority().equalsIgnoreCase(host + (uri.getPort() == 443 ? ":443" : ""));
        } catch (Exception e) {
            return false;
        }
    }

    private static String origin(String value) {
        return "https://" + URI.create(value).getHost().toLowerCase(Locale.ROOT);
    }

    static String destination(String raw) {
        String value = raw.trim();
        if (value.isEmpty() || value.length() > 2048) return "";
        if (safe(value)) return value;
        if (value.contains(":") || value.contains("\\") || value.startsWith("/") || value.contains("@")) return "";
        if (safe("https://" + value)) return "https://" + value;
        if (!value.contains(" ") && (value.contains(".") || value.contains("/"))) return "";
        String search = "https://www.bing.com/search?q=" + Uri.encode(value);
        return safe(search) ? search : "";
    }

    private static void sweep() {
        try {
            ProfileStore store = ProfileStore.getInstance();
            for (String name : store.getAllProfileNames()) {
                if (name.startsWith(PREFIX) && !live.contains(name)) {
                    try {
                        store.deleteProfile(name);
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
    }

    private boolean active() {
        return !closed && state != null && state.active() && !isFinishing() && !isDestroyed();
    }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences p, String key) {
        if (!closed && !active()) {
            dispose();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (active()) {
            if (web != null) web.onResume();
        } else {
            dispose();
            finish();
        }
    }

    @Override
    protected void onPause() {
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        dispose();
        super.onDestroy();
    }

    private void dispose() {
        if (closed) return;
        closed = true;
        epoch++;
        ready = false;
        draft = "";
        shown = "";
        if (state != null) state.p.unregisterOnSharedPreferenceChangeListener(this);
        if (review != null) review.dismiss();
        if (address != null) address.setText("");
        if (web != null) {
            web.stopLoading();
            web.clearHistory();
            try {
                if (!profile.isEmpty() && profile.equals(WebViewCompat.getProfile(web).getName())) {
                    WebViewCompat.getProfile(web).getCookieManager().removeAllCookies(null);
                    WebViewCompat.getProfile(web).getWebStorage().deleteAllData();
                }
            } catch (RuntimeException ignored) {
            }
            ViewParent parent = web.getParent();
            if (parent instanceof ViewGroup group) group.removeView(web);
            web.destroy();
            web = null;
        }
        if (!profile.isEmpty()) {
            live.remove(profile);
            sweep();
            main.postDelayed(AnimaBrowser::sweep, 1500);
        }
        state = null;
    }

    private void notice(String value) {
        if (active()) Toast.makeText(this, value, Toast.LENGTH_LONG).show();
    }
    private int px(int value) { return NativeChrome.dp(this, value); }
    private TextView button(String label, Runnable click, boolean accent) {
        TextView view = NativeChrome.action(this, label, accent);
        view.setTextSize(15);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(px(46));
        view.setPadding(px(8), px(6), px(8), px(6));
        view.setFocusable(true);
        view.setOnClickListener(v -> {
            if (active()) click.run();
        });
        return view;
    }

    private void grow(LinearLayout row, View view) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        layout.setMargins(px(2), 0, px(2), 0);
        row.addView(view, layout);
    }

    private void secure(View view) {
        view.setSaveEnabled(false);
        view.setSaveFromParentEnabled(false);
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        if (Build.VERSION.SDK_INT >= 30)
            view.setImportantForContentCapture(View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS);
    }

    private EditText field(String text, boolean single) {
        EditText view = new EditText(this);
        secure(view);
        view.setTextColor(0xFFF7F3FF);
        view.setHintTextColor(0xFFCBC0E6);
        view.setTextSize(16);
        view.setMinHeight(px(46));
        view.setSingleLine(single);
        view.setMaxLines(single ? 1 : 7);
        view.setBackground(NativeChrome.surface(this, 0xE0190E32, 0x66B990FF, 12));
        view.setPadding(px(12), px(9), px(12), px(9));
        view.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING |
            (single ? EditorInfo.IME_ACTION_GO : EditorInfo.IME_ACTION_NONE));
        view.setInputType(
            EditorInfo.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
            (single ? InputType.TYPE_TEXT_VARIATION_URI : InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        );
        view.setText(text);
        return view;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(null);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        Launch launch = pending.remove(getIntent().getStringExtra("visit"));
        try {
            state = new AnimaState(this);
            if (launch == null || state.epoch != launch.epoch() || !state.scope.equals(launch.scope())) {
                finish();
                return;
            }
            state.p.registerOnSharedPreferenceChangeListener(this);
            draft = launch.draft();
            container = NativeChrome.stack(this);
            container.setBackgroundColor(0xFF0C0921);
            secure(container);
            if (Build.VERSION.SDK_INT >= 35) {
                container.setOnApplyWindowInsetsListener((view, insets) -> {
                    Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() |
                        WindowInsets.Type.ime()
                    );
                    view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                    return insets;
                });
            }
            setContentView(container);
            if (!WebViewFeature.isFeatureSupported("MULTI_PROFILE")) {
                TextView message = NativeChrome.text(this,
                    "Ce téléphone ne propose pas encore de navigation isolée. Mets à jour Android System WebView et Chrome, puis réessaie. En attendant, utilise ton navigateur habituel.",
                    17, 0xFFF7F3FF, false);
                message.setPadding(px(22), px(30), px(22), px(20));
                container.addView(message);
                container.addView(button("Retour à Anima", this::finish, true));
                return;
            }
            sweep();
            profile = PREFIX + UUID.randomUUID().toString().replace("-", "");
            live.add(profile);
            guard = AnimaGuide.asset(this, "anima/browser-field.js");
            chrome();
            configure();
            if (safe(launch.url())) load(launch.url());
            else if (!launch.url().isEmpty()) notice("Adresse refusée. Utilise une adresse HTTPS publique.");
        } catch (Exception e) {
            notice("Impossible d’ouvrir la navigation isolée. Vérifie la mise à jour de WebView.");
            finish();
        }
    }

    private void chrome() {
        LinearLayout bar = NativeChrome.row(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(px(4), px(5), px(4), px(3));
        TextView back = button("←", this::onBackPressed, false);
        back.setContentDescription("Page précédente ou retour à Anima");
        bar.addView(back, px(44), ViewGroup.LayoutParams.WRAP_CONTENT);
        address = field("", true);
        address.setHint("Adresse ou recherche Bing");
        address.setContentDescription("Adresse HTTPS ou recherche Bing");
        address.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_GO) {
                go();
                return true;
            }
            return false;
        });
        grow(bar, address);
        bar.addView(button("Aller", this::go, true));
        TextView reload = button("↻", () -> {
            if (current()) web.reload();
            else go();
        }, false);
        reload.setContentDescription("Actualiser la page");
        bar.addView(reload, px(44), ViewGroup.LayoutParams.WRAP_CONTENT);
        container.addView(bar);

        host = NativeChrome.text(this, "Navigateur Anima", 14, 0xFF83ECC1, true);
        host.setTextDirection(View.TEXT_DIRECTION_LTR);
        host.setPadding(px(12), px(2), px(12), px(5));
        LinearLayout facts = NativeChrome.row(this);
        facts.setGravity(Gravity.CENTER_VERTICAL);
        grow(facts, host);
        excerpt = button("Extrait", this::excerpt, false);
        excerpt.setContentDescription("Vérifier un extrait du texte affiché avant de le partager");
        facts.addView(excerpt);
        container.addView(facts);
        hint = NativeChrome.text(this, "Ouvre un site en HTTPS ou saisis une recherche envoyée à Bing. Cette session est séparée du portail. Ferme le navigateur pour la terminer.\\n\\nAnalyser envoie directement l’adresse publique à Anima et GitHub Copilot. Pour une page privée ou interactive, utilise Extrait et retire les informations confidentielles avant l’envoi. Pour écrire sur un site, touche un champ de texte visible puis Insérer. Tu vérifieras le texte et sa destination avant toute modification.".replace("\\n", "\n"), 16, 0xFFCBC0E6, false);
        hint.setPadding(px(20), px(16), px(20), px(16));
        intro = new ScrollView(this);
        LinearLayout panel = NativeChrome.stack(this);
        intro.addView(panel);
        panel.addView(hint);
        String label = state.portalLabel();
        if (label != null && !label.isEmpty()) {
            TextView active = NativeChrome.text(this, "Portail actif · " + label, 13, 0xFFD2ADFF, true);
            active.setPadding(px(12), px(2), px(12), px(3));
            container.addView(active);
        }
        if (!state.identity.isEmpty() && safe(state.origin)) {
            String ownSite = origin(state.origin) + "/";
            panel.addView(button("Ouvrir mon site public · " + URI.create(ownSite).getHost(), () -> load(ownSite), true));
        }
        container.addView(intro, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        web = new WebView(this);
        WebViewCompat.setProfile(web, profile);
        web.setVisibility(View.GONE);
        loading = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        loading.setContentDescription("Chargement de la page");
        loading.setBackgroundColor(0xFF392749);
        loading.setProgressDrawable(new ClipDrawable(
            new ColorDrawable(0xFFF469DA), Gravity.START, ClipDrawable.HORIZONTAL
        ));
        loading.setProgressTintList(ColorStateList.valueOf(0xFFF469DA));
        loading.setVisibility(View.INVISIBLE);
        container.addView(loading, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, px(4)));
        container.addView(web, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout actions = NativeChrome.row(this);
        actions.setPadding(px(4), px(4), px(4), px(4));
        links = button("Liens", this::links, false);
        links.setContentDescription("Chercher un lien sur la page");
        share = button("Analyser", this::share, true);
        share.setContentDescription(
            "Partager avec Anima et analyser immédiatement cette adresse publique avec GitHub Copilot"
        );
        insert = button("Insérer", this::insert, false);
        actions.addView(links);
        grow(actions, share);
        grow(actions, insert);
        actions.addView(button("Fermer", this::finish, false));
        container.addView(actions);
        enable(false);
    }

    private void enable(boolean value) {
        ready = value;
        for (TextView item : new TextView[] {links, share, insert, excerpt}) {
            item.setEnabled(value);
            item.setAlpha(value ? 1 : .55f);
        }
    }

    private void go() {
        String value = destination(address.getText().toString());
        if (value.isEmpty()) {
            notice("Saisis une adresse HTTPS publique ou quelques mots à rechercher sur Bing.");
            return;
        }
        load(value);
    }

    private void load(String value) {
        if (!active() || !safe(value)) return;
        getSystemService(InputMethodManager.class).hideSoftInputFromWindow(address.getWindowToken(), 0);
        intro.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        web.requestFocus();
        if (!current() || !shown.split("#", 2)[0].equals(value.split("#", 2)[0]))
            invalidatePage();
        web.loadUrl(value);
    }

    private void invalidatePage() {
        epoch++;
        shown = "";
        enable(false);
        host.setText("Chargement…");
        if (review != null) review.dismiss();
    }

    private boolean current() {
        return active() && ready && web != null && shown.equals(web.getUrl()) && safe(shown);
    }

    private boolean same(long value, String page) {
        return current() && value == epoch && shown.equals(page);
    }

    private void blocked() {
        if (!active() || web == null) return;
        loading.setVisibility(View.INVISIBLE);
        invalidatePage();
        web.stopLoading();
        web.setVisibility(View.GONE);
        host.setText("Page indisponible ou connexion refusée");
        hint.setText("Vérifie l’adresse et la connexion. Les pages sans HTTPS valide, les fichiers et les applications externes ne sont pas ouverts ici.");
        intro.setVisibility(View.VISIBLE);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    private void configure() {
        secure(web);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setGeolocationEnabled(false);
        settings.setDomStorageEnabled(false);
        settings.setDatabaseEnabled(false);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSafeBrowsingEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        WebViewCompat.getProfile(web).getCookieManager().setAcceptThirdPartyCookies(web, false);
        web.setDownloadListener((a, b, c, d, e) -> notice("Téléchargements indisponibles dans cette fenêtre."));
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int percent) {
                if (view != web || closed || loading.getVisibility() != View.VISIBLE) return;
                loading.setProgress(Math.max(loading.getProgress(), percent));
                if (percent >= 100) loading.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                request.deny();
            }
            @Override
            public void onGeolocationPermissionsShowPrompt(
                String origin,
                GeolocationPermissions.Callback callback
            ) {
                callback.invoke(origin, false, false);
            }
            @Override
            public boolean onShowFileChooser(
                WebView view,
                ValueCallback<Uri[]> callback,
                FileChooserParams parameters
            ) {
                callback.onReceiveValue(null);
                return true;
            }
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                result.cancel();
                return true;
            }
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                result.cancel();
                return true;
            }
            @Override
            public boolean onJsPrompt(
                WebView view,
                String url,
                String message,
                String value,
                JsPromptResult result
            ) {
                result.cancel();
                return true;
            }
            @Override
            public boolean onCreateWindow(
                WebView view,
                boolean dialog,
                boolean user,
                Message message
            ) {
                return false;
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return !active() || !safe(request.getUrl().toString());
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(
                WebView view,
                WebResourceRequest request
            ) {
                return safe(request.getUrl().toString()) ? null :
                    new WebResourceResponse(
                        "text/plain", "UTF-8", 403, "Blocked",
                        Collections.emptyMap(), new ByteArrayInputStream(new byte[0])
                    );
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
                blocked();
            }
            @Override
            public void onReceivedHttpAuthRequest(
                WebView view,
                HttpAuthHandler handler,
                String host,
                String realm
            ) {
                handler.cancel();
            }
            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                request.cancel();
            }
            @Override
            public void onPageStarted(WebView view, String value, Bitmap icon) {
                if (!active()) return;
                invalidatePage();
                if (!safe(value)) {
                    blocked();
                    return;
                }
                loading.setProgress(Math.max(1, Math.min(view.getProgress(), 99)));
                loading.setVisibility(View.VISIBLE);
                host.setText("Ouverture de " + origin(value));
                address.setText(value);
            }
            @Override
            public void doUpdateVisitedHistory(WebView view, String value, boolean reload) {
                if (active() && safe(value) && value.equals(view.getUrl()) && ready &&
                    !value.equals(shown) && origin(shown).equals(origin(value))) display(value);
            }
            @Override
            public void onPageFinished(WebView view, String value) {
                if (!active() || !safe(value) || !value.equals(view.getUrl()) ||
                    view.getVisibility() != View.VISIBLE) return;
                loading.setVisibility(View.INVISIBLE);
                display(value);
            }
            @Override
            public void onReceivedHttpError(
                WebView view,
                WebResourceRequest request,
                WebResourceResponse response
            ) {
                if (view == web && request.isForMainFrame() &&
                    request.getUrl().toString().equals(view.getUrl()))
                    loading.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onReceivedError(
                WebView view,
                WebResourceRequest request,
                WebResourceError error
            ) {
                if (request.isForMainFrame()) blocked();
            }
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                finish();
                return true;
            }
        });
    }

    private void display(String value) {
        if (!shown.equals(value)) {
            epoch++;
            if (review != null) review.dismiss();
        }
        shown = value;
        address.setText(value);
        host.setText(origin(value) + "\nAnalyser envoie l’adresse publique à Anima et Copilot.");
        enable(true);
    }

    @Override
    public void onBackPressed() {
        if (active() && web != null && web.canGoBack()) {
            intro.setVisibility(View.GONE);
            web.setVisibility(View.VISIBLE);
            invalidatePage();
            web.goBack();
        } else
            finish();
    }

    private void confirm(String title, LinearLayout body, String action, Runnable positive) {
        ScrollView scroll = new ScrollView(this);
        secure(scroll);
        scroll.addView(body);
        body.setPadding(px(18), px(12), px(18), px(14));
        AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle(title)
            .setView(scroll)
            .setNegativeButton("Annuler", null)
            .setPositiveButton(action, null)
            .create();
        review = dialog;
        dialog.setOnDismissListener(value -> {
            if (review == dialog) review = null;
        });
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialog.getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        );
        dialog.show();
        Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        confirm.setOnClickListener(view -> {
            if (active()) positive.run();
        });
    }

    private boolean addressCurrent() {
        if (!current()) {
            return false;
        }
        if (!shown.equals(address.getText().toString())) {
            address.setText(shown);
            notice("Voici l’adresse de la page affichée. Vérifie-la avant de continuer.");
            return false;
        }
        return true;
    }

    private void share() {
        if (!addressCurrent()) {
            return;
        }
        String exact = AnimaAnalysis.publicUrl(shown);
        if (shown.contains("#/") || shown.contains("#!") || !safe(exact) ||
            !origin(shown).equals(origin(exact))) {
            notice(
                "Cette adresse ne peut pas être partagée comme page publique. Utilise Extrait pour choisir le texte à transmettre."
            );
            return;
        }
        AnimaChat.fromBrowser(this, exact, "");
    }

    private void excerpt() {
        if (!addressCurrent()) {
            return;
        }
        long value = epoch;
        String page = shown;
        web.evaluateJavascript(VISIBLE_TEXT + "(" + quote(shown) + ")", source -> {
            if (!same(value, page) || review != null || !hasWindowFocus()) {
                return;
            }
            String captured = "";
            try {
                if (source == null || source.length() >= 70_000) throw new JSONException("size");
                Object parsed = new JSONTokener(source).nextValue();
                if (parsed instanceof String text) captured = text
                    .replaceAll("[\\p{Cc}&&[^\\n\\t]]|\\p{Cf}", "")
                    .trim();
            } catch (JSONException ignored) {
            }
            LinearLayout body = NativeChrome.stack(this);
            body.addView(NativeChrome.text(this, origin(page), 16, 0xFF83ECC1, true));
            body.addView(NativeChrome.text(this, "Relis cet extrait et supprime les informations privées ou confidentielles. Seul le texte que tu gardes sera ajouté à ta demande pour Anima et GitHub Copilot. L’adresse de la page et les cookies ne sont pas joints.", 16, 0xFFF7F3FF, false));
            body.addView(NativeChrome.text(this, captured.isEmpty()
                ? "Aucun texte lisible détecté. Tu peux écrire un passage à analyser."
                : "Aperçu partiel du texte affiché, limité à 10 000 caractères.", 14, 0xFFCBC0E6, false));
            EditText preview = field("", false);
            preview.setMinLines(4);
            preview.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(10000)
            });
            preview.setHint("Texte à analyser");
            preview.setContentDescription("Extrait à vérifier avant l’envoi");
            preview.setText(captured);
            preview.setSelection(0);
            body.addView(preview);
            confirm("Vérifier l’extrait", body, "Analyser l’extrait", () -> {
                String edited = preview.getText().toString().trim();
                if (!same(value, page)) {
                    notice("La page a changé. Recommence la sélection.");
                } else if (edited.isEmpty() || edited.length() > 10000) {
                    preview.setError("Choisis un texte de 1 à 10 000 caractères.");
                } else {
                    review.dismiss();
                    AnimaChat.fromBrowser(this, "", edited);
                }
            });
        });
    }

    private static String quote(String value) {
        return JSONObject.quote(value)
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029");
    }

    private void findLinks(
        long value,
        String page,
        String query,
        AlertDialog dialog,
        Consumer<List<Link>> callback
    ) {
        if (!same(value, page) || review != dialog) return;
        web.evaluateJavascript(FIND_LINKS + "(" + quote(page) + "," + quote(query) + ")", source -> {
            if (!same(value, page) || review != dialog || !dialog.isShowing()) return;
            List<Link> found = new ArrayList<>();
            try {
                if (source != null && source.length() <= 65000) {
                    JSONArray values = new JSONArray(source);
                    for (int i = 0; i < Math.min(12, values.length()); i++) {
                        JSONObject item = values.getJSONObject(i);
                        String name = item.getString("name");
                        String url = item.getString("url");
                        if (!name.isBlank() && name.length() <= 160 &&
                            !name.matches("(?s).*\\p{C}.*") && safe(url) &&
                            url.matches("[!-~]+")) found.add(new Link(name, url));
                    }
                }
            } catch (JSONException ignored) {
                found.clear();
            }
            callback.accept(found);
        });
    }

    private void links() {
        if (!current()) return;
        long value = epoch;
        String page = shown;
        LinearLayout body = NativeChrome.stack(this);
        LinearLayout results = NativeChrome.stack(this);
        body.addView(NativeChrome.text(this, "Cherche un lien affiché sur cette page, par exemple « Hébergement ». Si nécessaire, ouvre d’abord le menu du site.", 15, 0xFFF7F3FF, false));
        EditText term = field("", true);
        term.setHint("Nom du lien");
        term.setContentDescription("Nom du lien à chercher");
        term.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        term.setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)});
        body.addView(term);
        body.addView(results);
        Runnable search = () -> {
            String target = term.getText().toString().trim();
            results.removeAllViews();
            if (target.isEmpty()) {
                term.setError("Saisis quelques mots.");
                return;
            }
            getSystemService(InputMethodManager.class).hideSoftInputFromWindow(term.getWindowToken(), 0);
            findLinks(value, page, target, review, found -> {
                if (!target.equals(term.getText().toString().trim())) return;
                results.removeAllViews();
                results.addView(NativeChrome.text(this, found.isEmpty()
                    ? "Aucun lien HTTPS trouvé. Essaie un autre mot ou utilise directement la page."
                    : "Sélectionne un lien pour vérifier son adresse.", 15, 0xFFF7F3FF, false));
                for (Link item : found) {
                    results.addView(button(item.name + "\n" + origin(item.url), () -> {
                        if (!same(value, page)) return;
                        review.dismiss();
                        LinearLayout panel = NativeChrome.stack(this);
                        panel.addView(NativeChrome.text(this, item.name, 17, 0xFFF7F3FF, true));
                        panel.addView(NativeChrome.text(this, "\nDestination", 14, 0xFFCBC0E6, false));
                        TextView host = NativeChrome.text(this, origin(item.url), 17, 0xFF83ECC1, true);
                        host.setTextDirection(View.TEXT_DIRECTION_LTR);
                        panel.addView(host);
                        TextView full = NativeChrome.text(this, item.url, 15, 0xFFF7F3FF, false);
                        full.setTextDirection(View.TEXT_DIRECTION_LTR);
                        panel.addView(full);
                        panel.addView(NativeChrome.text(this, "\nVérifie l’adresse. Le site peut ensuite te rediriger.", 15, 0xFFCBC0E6, false));
                        confirm("Ouvrir ce lien ?", panel, "Ouvrir", () ->
                            findLinks(value, page, target, review, refreshed -> {
                                review.dismiss();
                                if (refreshed.contains(item)) load(item.url);
                                else notice("Ce lien a changé ou n’est plus visible. Recherche-le à nouveau.");
                            })
                        );
                    }, false));
                }
            });
        };
        confirm("Liens de la page", body, "Chercher", search);
        term.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_GO) return false;
            search.run();
            return true;
        });
    }

    private void insert() {
        if (!current()) return;
        long value = epoch;
        String page = shown;
        String token = "__anima_" + UUID.randomUUID().toString().replace("-", "");
        web.evaluateJavascript(guard + "(" + quote(page) + "," + quote(token) + ")", source -> {
            if (!same(value, page)) return;
            try {
                if (source == null || source.length() > 110000)
                    throw new JSONException("field");
                JSONObject json = new JSONObject(source);
                if (!page.equals(json.getString("page"))) throw new JSONException("page");
                String label = json.getString("name");
                String before = json.getString("before");
                // JavaScript only proposes the limit; the final edited value is checked again.
                if (label.isEmpty() || label.length() > 120 || before.length() > 16000)
                    throw new JSONException("size");
                edit(value, page, token, label, before,
                    json.getBoolean("single"), json.getInt("limit"));
            } catch (Exception e) {
                notice("Touche d’abord un champ de texte visible et identifié. Les champs privés, protégés ou complexes ne sont pas pris en charge.");
            }
        });
    }

    private void edit(
        long value,
        String page,
        String field,
        String label,
        String before,
        boolean single,
        int limit
    )
        throws Exception {
        String latest = new AnimaState(this).log.optString("draft", "");
        String draft = this.draft.isEmpty() ? latest : this.draft;
        LinearLayout body = NativeChrome.stack(this);
        body.addView(NativeChrome.text(this, origin(page), 17, 0xFF83ECC1, true));
        body.addView(NativeChrome.text(this, "Page sélectionnée", 14, 0xFFCBC0E6, false));
        TextView url = NativeChrome.text(this, page, 14, 0xFFF7F3FF, false);
        url.setTextDirection(View.TEXT_DIRECTION_LTR);
        body.addView(url);
        body.addView(NativeChrome.text(this, "\nChamp sur cette page", 14, 0xFFCBC0E6, false));
        body.addView(NativeChrome.text(this, label, 17, 0xFFF7F3FF, true));
        if (!before.isEmpty()) {
            body.addView(NativeChrome.text(this, "\nTexte actuel", 14, 0xFFCBC0E6, false));
            body.addView(NativeChrome.text(this, before, 16, 0xFFF7F3FF, false));
        }
        body.addView(NativeChrome.text(this, "\nTexte final à placer dans ce champ", 16, 0xFFF7F3FF, true));
        EditText input = field(before.isEmpty() ? draft : before, false);
        input.setContentDescription("Texte final à placer dans le champ");
        input.setMinLines(3);
        body.addView(input);
        if (!draft.isEmpty()) {
            body.addView(button("Utiliser le brouillon", () -> input.setText(draft), false));
            if (!before.isEmpty()) body.addView(button(
                "Ajouter le brouillon à la suite",
                () -> input.setText(before + (single ? " " : "\n") + draft), false
            ));
        }
        if (!latest.isEmpty() && !draft.equals(latest))
            body.addView(button("Utiliser le dernier brouillon", () -> input.setText(latest), false));
        if (single) body.addView(NativeChrome.text(this, "Ce champ accepte une seule ligne.", 14, 0xFFCBC0E6, false));
        body.addView(NativeChrome.text(
            this,
            "\nVérifie le site et le texte final. Le site et ses scripts pourront lire, traiter ou enregistrer automatiquement la modification dès l’insertion. Ne saisis aucune information confidentielle. Anima ne valide pas le formulaire.",
            16, 0xFFD2ADFF, false
        ));
        confirm(before.isEmpty() ? "Insérer ce texte ?" : "Remplacer le contenu ?", body,
            before.isEmpty() ? "Insérer" : "Remplacer", () -> {
                String edited = input.getText().toString();
                if (!same(value, page)) {
                    notice("La page a changé. Sélectionne à nouveau le champ.");
                    review.dismiss();
                    return;
                }
                // Clearing or preserving an existing value is never an insertion.
                if (edited.trim().isEmpty() || edited.equals(before) ||
                    edited.length() > 16000 || (limit >= 0 && edited.length() > limit) ||
                    (single && (edited.contains("\n") || edited.contains("\r")))) {
                    notice("Vérifie la longueur, les lignes et la modification du texte.");
                    return;
                }
                review.dismiss();
                String code = "(()=>{if(location.href!==" + quote(page) +
                    "||location.origin!==" + quote(origin(page)) +
                    ")return false;const f=window[" + quote(field) +
                    "];return typeof f==='function'&&f(" + quote(edited) + ")===true})()";
                web.evaluateJavascript(code, result -> {
                    if (!same(value, page)) return;
                    notice("true".equals(result)
                        ? "Texte placé. Vérifie le résultat sur le site."
                        : "Insertion non confirmée. Vérifie le champ avant de recommencer.");
                });
            });
    }
}
