// Small DOM helpers injected into the web view before the app script.
(function (w, d) {
  var jqm = function (selector, root) { return Array.prototype.slice.call((root || d).querySelectorAll(selector)); };
  jqm.one = function (selector, root) { return (root || d).querySelector(selector); };
  jqm.text = function (el) { return el ? (el.textContent || '').trim() : ''; };
  jqm.attr = function (el, name) { return el ? el.getAttribute(name) : null; };
  w.jqm = jqm;
})(window, document);
