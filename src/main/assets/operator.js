// Laid over the portal's channel pages (chat, video, audio) before they show: the app's own
// stylesheet, which Operator puts in place of the marker below, once per page.
(() => {
  const css = /*CSS*/null;
  if (!css || document.getElementById('anima-portal-layout')) return;
  const style = document.createElement('style');
  style.id = 'anima-portal-layout';
  style.textContent = css;
  document.head.append(style);
  document.documentElement.classList.add('anima-portal-app');
})();
