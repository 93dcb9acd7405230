/* Stand-in for the Open Measurement SDK's page script (omsdk_v1.js), which is not served: it only
 * marks the page as carrying the measurement script and keeps the events the page reports to it. */
(function () {
  if (window.omidBridge) return;
  var events = [];
  window.omidBridge = {
    version: 'stand-in',
    report: function (name, data) { events.push({ name: name, data: data, at: Date.now() }); },
    events: function () { return events.slice(); }
  };
})();
