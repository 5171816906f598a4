((page, token) => {
  // Reads the field the user last touched (the page keeps it focused) and installs window[token](text),
  // which writes text into it once and fires input and change. Nothing here submits the form.
  if (location.href !== page) return null;
  const field = document.activeElement, single = field instanceof HTMLInputElement;
  // Only visible, editable plain text fields: password, hidden and rich (contenteditable) fields are refused.
  if (!(single && ['text', 'search', 'email', 'url', 'tel'].includes(field.type) || field instanceof HTMLTextAreaElement) ||
      field.disabled || field.readOnly || !field.getClientRects().length ||
      field.checkVisibility && !field.checkVisibility({checkOpacity: true, checkVisibilityCSS: true})) return null;
  const clean = s => (s || '').replace(/\s+/g, ' ').trim();
  const name = clean(field.labels && field.labels[0] && field.labels[0].innerText) || clean(field.getAttribute('aria-label')) ||
    clean(field.placeholder) || clean(field.title) || clean(field.name);
  if (!name) return null;
  window[token] = text => {
    delete window[token];
    if (typeof text !== 'string' || !field.isConnected || field.disabled || field.readOnly) return false;
    // The prototype's setter keeps pages that track the value themselves in step.
    Object.getOwnPropertyDescriptor((single ? HTMLInputElement : HTMLTextAreaElement).prototype, 'value').set.call(field, text);
    field.dispatchEvent(new Event('input', {bubbles: true}));
    field.dispatchEvent(new Event('change', {bubbles: true}));
    return true;
  };
  return {page, name: name.slice(0, 120), before: field.value, single, limit: field.maxLength};
})
