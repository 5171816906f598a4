// Draws the dashboard from the model the app pushes (renderPortal) and the news it replays between
// beginNews and commitNews. Every control is a link to an action/ address, which the app runs.
(() => {
  const ACTION = 'https://appassets.androidplatform.net/action/';
  const TABS = [['home', 'Accueil'], ['nexus', 'Anima Nexus'], ['network', 'Anima Network'], ['alerts', 'Alertes'],
    ['news', 'Actualités'], ['settings', 'Réglages']];
  let model = null, news = [], incoming = [];
  const el = (tag, cls, text) => { const e = document.createElement(tag); if (cls) e.className = cls; if (text != null) e.textContent = text; return e; };
  const link = (action, label, cls = 'button') => { const a = el('a', cls, label); a.href = ACTION + action; return a; };
  const card = (title, ...children) => { const c = el('section', 'card'); c.append(el('h2', '', title), ...children); return c; };
  const host = origin => origin.replace('https://', '');
  const date = seconds => new Date(seconds * 1000).toLocaleDateString('fr-FR');
  const edition = tier => ({ elite: 'Elite', lite: 'Lite' })[tier] || 'Portail';

  const pages = {
    home(m, page) {
      if (m.expired) return page.append(card('Accès terminé', el('p', '', m.renewal), link('renew', 'Renouveler mon accès')));
      if (!m.signedIn) page.append(card('Bienvenue', el('p', '', 'Connectez votre compte Anima pour ouvrir vos portails.'), link('connect', 'Se connecter')));
      else if (!m.active.origin) page.append(card('Aucun portail actif', link('page-nexus', 'Choisir un portail')));
      else page.append(el('p', 'muted', 'Portail actif · ' + host(m.active.origin)));
      const grid = el('div', 'grid');
      for (const section of m.sections) grid.append(link(section.key, section.label, 'tile'));
      page.append(grid, link('anima', 'Parler à Anima', 'button secondary'));
    },
    nexus(m, page) {
      const account = m.account;
      if (!account.connected) return page.append(card('Anima Nexus', el('p', '', 'Reliez ce téléphone à votre compte Anima.'), link('connect', 'Connecter mon compte')));
      const portals = card('Mes portails');
      for (const portal of account.portals) {
        const row = el('div', 'row');
        row.append(el('span', '', host(portal.origin) + ' · ' + edition(portal.tier) + (portal.id === m.active.id ? ' · actif' : '')),
          link('select/' + portal.id, 'Ouvrir', 'small'));
        portals.append(row);
      }
      if (!account.portals.length) portals.append(el('p', 'muted', 'Aucun portail pour ce compte.'));
      const orders = card('Commandes');
      if (account.ordersUnavailable) orders.append(el('p', 'muted', 'Commandes indisponibles pour le moment.'));
      for (const order of account.orders) orders.append(el('p', '', order.label + ' · ' + date(order.at) + ' · en attente'));
      page.append(portals, orders);
      if (!m.expired) orders.append(link('checkout', 'Acheter un portail'));
    },
    network(m, page) {
      const n = m.network, form = el('form'), address = el('input'), mode = el('select');
      address.type = 'url';
      address.required = true;
      address.placeholder = 'https://www.votre-site.fr/';
      mode.append(new Option('Mobile', 'mobile'), new Option('Ordinateur', 'desktop'));
      form.append(address, mode, el('button', 'button', 'Lancer le test'));
      form.onsubmit = event => {
        event.preventDefault();
        location.href = ACTION + 'network-start/' + mode.value + '/' + encodeURIComponent(address.value.trim());
      };
      page.append(card('Anima Network', form));
      if (n.message) page.append(el('p', n.state === 'error' ? 'notice' : 'muted', n.message));
      if (n.needsNexus) page.append(link('connect', 'Reconnecter mon compte'));
      if (n.state === 'running') page.append(link('network-cancel', 'Annuler', 'button secondary'));
      if (n.state === 'done') {
        const result = card('Résultat', el('p', 'muted', n.url + ' · ' + n.strategy + ' · ' + n.updated + ' · ' + n.source));
        for (const score of n.scores) result.append(el('p', '', score.title + ' : ' + score.score));
        for (const metric of n.metrics) result.append(el('p', '', metric.title + ' : ' + metric.value + ' (' + metric.detail + ')'));
        for (const item of n.items) result.append(el('p', item.status, item.title + ' — ' + item.detail));
        page.append(result);
      }
      page.append(card('Google', link('network-profile', 'Mes fiches', 'small'), link('network-profile-add', 'Créer une fiche', 'small'),
        link('network-console', 'Search Console', 'small'), link('network-ads', 'Google Ads', 'small')));
    },
    alerts(m, page) {
      page.append(card('Alertes du portail', el('p', '', m.status || (m.watch ? 'Veille active.' : 'Veille arrêtée.')),
        m.watch ? link('watch-off', 'Arrêter la veille') : link('watch-on', m.paired ? 'Activer la veille' : 'Associer ce téléphone'),
        link(m.awake ? 'awake-off' : 'awake-on', m.awake ? 'Laisser le téléphone se mettre en veille' : 'Garder le téléphone éveillé', 'button secondary')));
    },
    news(m, page) {
      const list = card('Actualités'), read = new Set(m.news.read);
      if (m.news.offline) list.append(el('p', 'muted', 'Hors ligne : dernières actualités enregistrées.'));
      for (const item of news) {
        const article = el('article', read.has(item.id) ? 'read' : '');
        article.append(el('h3', '', item.title), el('p', 'muted', date(item.publishedAt)), el('p', '', item.body));
        if (!read.has(item.id)) article.append(link('news-read/' + item.id, 'J’ai lu', 'small'));
        list.append(article);
      }
      if (!news.length) list.append(el('p', 'muted', m.news.busy ? 'Chargement…' : 'Aucune actualité.'));
      page.append(list, link('news-reload', 'Actualiser', 'button secondary'));
    },
    settings(m, page) {
      page.append(card('Réglages', link('update', 'Rechercher une mise à jour'), link('logout', 'Se déconnecter', 'button danger')));
    },
  };

  function draw() {
    if (!model) return;
    const m = model, page = document.getElementById('page');
    document.getElementById('who').textContent = m.account.connected ? m.account.username + ' · ' + m.edition
      : m.signedIn ? m.edition : 'Non connecté';
    document.getElementById('tabs').replaceChildren(...TABS.map(([key, label]) => link('page-' + key, label, key === m.page ? 'tab on' : 'tab')));
    page.replaceChildren();
    if (m.notice) page.append(el('p', 'notice', m.notice));
    if (m.busy) page.append(el('p', 'muted', 'Connexion à Anima…'));
    (pages[m.page] || pages.home)(m, page);
  }

  window.renderPortal = value => { model = value; draw(); };
  window.beginNews = () => { incoming = []; };
  window.appendNews = items => { incoming.push(...items); };
  window.commitNews = () => { news = incoming; draw(); };
})();
