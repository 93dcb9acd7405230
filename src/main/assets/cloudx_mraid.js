/* CloudX MRAID 3.0 runtime, installed at document start. The SDK fills in the double-brace placeholders.
 * Creative calls go to the native bridge {{BRIDGE_NAME}} as JSON {action: ...}; the SDK answers
 * through mraid._internal (state, viewability, exposure, sizes, errors, ready). */
(function () {
  if (window.mraid && window.mraid._internal) return;

  var debug = {{RENDERER_DEBUG}};
  var bridge = window['{{BRIDGE_NAME}}'];
  var placementType = '{{PLACEMENT_TYPE}}';
  var supportsInlineVideo = {{SUPPORTS_INLINE_VIDEO}};
  var state = 'loading';
  var viewable = false;
  var disposed = false;
  var listeners = {};
  var queue = [];
  var callInFlight = false;
  var screenSize = { width: {{SCREEN_WIDTH}}, height: {{SCREEN_HEIGHT}} };
  var maxSize = { width: {{MAX_WIDTH}}, height: {{MAX_HEIGHT}} };
  var defaultPosition = { x: 0, y: 0, width: 0, height: 0 };
  var currentPosition = { x: 0, y: 0, width: 0, height: 0 };
  var orientationProperties = { allowOrientationChange: true, forceOrientation: 'none' };
  var expandProperties = { width: -1, height: -1, useCustomClose: false, isModal: true };
  var resizeProperties = null;

  window.MRAID_ENV = {
    version: '3.0',
    sdk: 'CloudX',
    sdkVersion: '{{SDK_VERSION}}',
    appId: '{{APP_ID}}',
    ifa: '{{IFA}}',
    limitAdTracking: {{LIMIT_AD_TRACKING}}
  };

  function log(message) {
    if (debug && window.console) console.log('[CloudX MRAID] ' + message);
  }

  function fire(event, args) {
    var list = (listeners[event] || []).slice();
    for (var i = 0; i < list.length; i++) {
      try {
        list[i].apply(null, args || []);
      } catch (e) {
        log('listener for ' + event + ' threw: ' + e);
      }
    }
  }

  function fireError(message, action) {
    fire('error', [message, action]);
  }

  function post(message) {
    if (!bridge || disposed) return;
    bridge.postMessage(JSON.stringify(message));
  }

  // open/close/unload/setOrientationProperties wait for nativeCallComplete before the next is sent.
  function call(message) {
    queue.push(message);
    drain();
  }

  function drain() {
    if (callInFlight || queue.length === 0) return;
    callInFlight = true;
    post(queue.shift());
  }

  function unsupported(feature) {
    post({ action: 'unsupportedFeature', feature: feature });
    fireError(feature + ' is not supported', feature);
  }

  function copy(o) {
    var r = {};
    for (var k in o) if (Object.prototype.hasOwnProperty.call(o, k)) r[k] = o[k];
    return r;
  }

  var mraid = {
    getVersion: function () { return '3.0'; },
    addEventListener: function (event, listener) {
      if (typeof listener !== 'function') return fireError('listener must be a function', 'addEventListener');
      (listeners[event] = listeners[event] || []).push(listener);
    },
    removeEventListener: function (event, listener) {
      var list = listeners[event];
      if (!list) return;
      if (!listener) { delete listeners[event]; return; }
      var i = list.indexOf(listener);
      if (i >= 0) list.splice(i, 1);
    },
    getState: function () { return state; },
    getPlacementType: function () { return placementType; },
    isViewable: function () { return viewable; },
    supports: function (feature) { return feature === 'inlineVideo' ? supportsInlineVideo : false; },
    open: function (url) {
      if (typeof url !== 'string' || url.length === 0) return fireError('url is required', 'open');
      call({ action: 'open', url: url });
    },
    close: function () { call({ action: 'close' }); },
    unload: function () { call({ action: 'unload' }); },
    expand: function () { unsupported('expand'); },
    resize: function () { unsupported('resize'); },
    useCustomClose: function () { unsupported('useCustomClose'); },
    getExpandProperties: function () { return copy(expandProperties); },
    setExpandProperties: function (p) { if (p) { expandProperties.width = p.width; expandProperties.height = p.height; } },
    getResizeProperties: function () { return resizeProperties ? copy(resizeProperties) : null; },
    setResizeProperties: function (p) { resizeProperties = p ? copy(p) : null; },
    getOrientationProperties: function () { return copy(orientationProperties); },
    setOrientationProperties: function (p) {
      if (!p) return;
      if (typeof p.allowOrientationChange === 'boolean') orientationProperties.allowOrientationChange = p.allowOrientationChange;
      if (typeof p.forceOrientation === 'string') orientationProperties.forceOrientation = p.forceOrientation;
      call({
        action: 'setOrientationProperties',
        allowOrientationChange: orientationProperties.allowOrientationChange,
        forceOrientation: orientationProperties.forceOrientation
      });
    },
    getScreenSize: function () { return copy(screenSize); },
    getMaxSize: function () { return copy(maxSize); },
    getDefaultPosition: function () { return copy(defaultPosition); },
    getCurrentPosition: function () { return copy(currentPosition); },
    getLocation: function () { return -1; },
    storePicture: function () { fireError('storePicture is not supported', 'storePicture'); },
    createCalendarEvent: function () { fireError('createCalendarEvent is not supported', 'createCalendarEvent'); },
    playVideo: function (url) { mraid.open(url); }
  };

  mraid._internal = {
    nativeCallComplete: function () {
      callInFlight = false;
      drain();
    },
    markReady: function () {
      if (state !== 'loading') return;
      state = 'default';
      fire('ready');
      fire('stateChange', [state]);
    },
    onStateChange: function (newState) {
      if (newState === state) return;
      state = newState;
      fire('stateChange', [state]);
    },
    onViewableChange: function (isViewable) {
      if (isViewable === viewable) return;
      viewable = isViewable;
      fire('viewableChange', [viewable]);
    },
    onExposureChange: function (exposure) {
      fire('exposureChange', [exposure.exposedPercentage, exposure.visibleRectangle, exposure.occlusionRectangles]);
    },
    onAudioVolumeChange: function (volume) { fire('audioVolumeChange', [volume]); },
    setScreenSize: function (w, h) { screenSize = { width: w, height: h }; },
    setMaxSize: function (w, h) { maxSize = { width: w, height: h }; },
    setDefaultPosition: function (x, y, w, h) { defaultPosition = { x: x, y: y, width: w, height: h }; },
    setCurrentPosition: function (x, y, w, h) { currentPosition = { x: x, y: y, width: w, height: h }; },
    onSizeChange: function (w, h) { fire('sizeChange', [w, h]); },
    onError: function (message, action) { fireError(message, action); },
    dispose: function () {
      disposed = true;
      listeners = {};
      queue = [];
    }
  };

  // Media that fails to load is reported once per element as a content error.
  window.addEventListener('error', function (event) {
    var target = event.target;
    if (!target || target === window || !target.tagName) return;
    var tag = target.tagName.toLowerCase();
    var mediaType = tag === 'img' ? 'image' : (tag === 'source' && target.parentNode && target.parentNode.tagName &&
      target.parentNode.tagName.toLowerCase() === 'picture') ? 'image-source' : tag;
    post({ action: 'contentError', mediaType: mediaType, src: target.currentSrc || target.src || '', error: 'Failed to load' });
  }, true);

  window.mraid = mraid;
  log('runtime installed (' + placementType + ')');
})();
