/*
 * MRAID bridge script of the SDK (MRAID v2 web views). MraidScriptLoader puts window.MRAID_ENV in
 * front of it and MraidWebView inlines both where the markup holds {MRAID_JS}.
 * Page -> native: window.MASTMRAIDWebView.nativeInvoke("mraid://command?arg=value") for MRAID
 * commands, "bridge://..." for SDK reports, "console?message" for logs.
 * Native -> page: the mraid.set*, mraid.fireEvent and mraid.fireErrorEvent calls below.
 */
(function () {
    if (window.mraid && window.mraid.__vallania) {
        return;
    }

    var state = 'loading';
    var placementType = 'inline';
    var viewable = false;
    var supports = {};
    var screenSize = {width: 0, height: 0};
    var maxSize = {width: 0, height: 0};
    var defaultPosition = {x: 0, y: 0, width: 0, height: 0};
    var currentPosition = {x: 0, y: 0, width: 0, height: 0};
    var exposure = null;
    var appOrientation = {orientation: 'portrait', locked: true};
    var expandProperties = {width: 0, height: 0, useCustomClose: false, isModal: true};
    var orientationProperties = {allowOrientationChange: true, forceOrientation: 'none'};
    var resizeProperties = null;
    var listeners = {};

    function invoke(scheme, command, args) {
        var url = scheme + '://' + command;
        var query = [];
        if (args) {
            for (var key in args) {
                if (args.hasOwnProperty(key) && args[key] !== undefined && args[key] !== null) {
                    query.push(encodeURIComponent(key) + '=' + encodeURIComponent(String(args[key])));
                }
            }
        }
        if (query.length > 0) {
            url += '?' + query.join('&');
        }
        try {
            window.MASTMRAIDWebView.nativeInvoke(url);
        } catch (e) {
        }
    }

    function log(message) {
        try {
            window.MASTMRAIDWebView.nativeInvoke('console?' + message);
        } catch (e) {
        }
    }

    function fire(event, args) {
        var list = (listeners[event] || []).slice();
        for (var i = 0; i < list.length; i++) {
            try {
                list[i].apply(window, args || []);
            } catch (e) {
                log('listener error for ' + event + ': ' + e);
            }
        }
    }

    function parse(value) {
        if (typeof value === 'string') {
            try {
                return JSON.parse(value);
            } catch (e) {
                return value;
            }
        }
        return value;
    }

    function copy(object) {
        var result = {};
        for (var key in object) {
            if (object.hasOwnProperty(key)) {
                result[key] = object[key];
            }
        }
        return result;
    }

    var mraid = {
        __vallania: true,

        // ---- page API ----
        getVersion: function () {
            return '3.0';
        },
        addEventListener: function (event, listener) {
            if (!event || typeof listener !== 'function') {
                mraid.fireErrorEvent('Invalid listener', 'addEventListener');
                return;
            }
            (listeners[event] = listeners[event] || []).push(listener);
        },
        removeEventListener: function (event, listener) {
            var list = listeners[event];
            if (!list) {
                return;
            }
            if (!listener) {
                delete listeners[event];
                return;
            }
            var index = list.indexOf(listener);
            if (index >= 0) {
                list.splice(index, 1);
            }
        },
        getState: function () {
            return state;
        },
        getPlacementType: function () {
            return placementType;
        },
        isViewable: function () {
            return viewable;
        },
        supports: function (feature) {
            return supports[feature] === true;
        },
        open: function (url, tracks) {
            invoke('mraid', 'open', {url: url, tracks: tracks ? JSON.stringify(tracks) : null});
        },
        close: function () {
            invoke('mraid', 'close');
        },
        unload: function () {
            invoke('mraid', 'unload');
        },
        expand: function (url) {
            invoke('mraid', 'expand', {url: url});
        },
        resize: function () {
            if (!resizeProperties) {
                mraid.fireErrorEvent('Resize properties are not set.', 'resize');
                return;
            }
            invoke('mraid', 'resize');
        },
        useCustomClose: function (useCustomClose) {
            expandProperties.useCustomClose = !!useCustomClose;
        },
        getExpandProperties: function () {
            return copy(expandProperties);
        },
        setExpandProperties: function (properties) {
            properties = properties || {};
            if (properties.width !== undefined) {
                expandProperties.width = properties.width;
            }
            if (properties.height !== undefined) {
                expandProperties.height = properties.height;
            }
            if (properties.useCustomClose !== undefined) {
                expandProperties.useCustomClose = !!properties.useCustomClose;
            }
            invoke('mraid', 'setExpandProperties', {width: expandProperties.width, height: expandProperties.height});
        },
        getResizeProperties: function () {
            return resizeProperties ? copy(resizeProperties) : null;
        },
        setResizeProperties: function (properties) {
            properties = properties || {};
            resizeProperties = {
                width: properties.width,
                height: properties.height,
                offsetX: properties.offsetX,
                offsetY: properties.offsetY,
                customClosePosition: properties.customClosePosition || 'top-right',
                allowOffscreen: properties.allowOffscreen === undefined ? true : !!properties.allowOffscreen
            };
            invoke('mraid', 'setResizeProperties', resizeProperties);
        },
        getOrientationProperties: function () {
            return copy(orientationProperties);
        },
        setOrientationProperties: function (properties) {
            properties = properties || {};
            if (properties.allowOrientationChange !== undefined) {
                orientationProperties.allowOrientationChange = !!properties.allowOrientationChange;
            }
            if (properties.forceOrientation !== undefined) {
                orientationProperties.forceOrientation = properties.forceOrientation;
            }
            invoke('mraid', 'setOrientationProperties', orientationProperties);
        },
        getCurrentPosition: function () {
            return copy(currentPosition);
        },
        getDefaultPosition: function () {
            return copy(defaultPosition);
        },
        getMaxSize: function () {
            return copy(maxSize);
        },
        getScreenSize: function () {
            return copy(screenSize);
        },
        getCurrentAppOrientation: function () {
            return copy(appOrientation);
        },
        getLocation: function () {
            return -1;
        },
        playVideo: function (url) {
            invoke('mraid', 'playVideo', {url: url});
        },
        storePicture: function (url) {
            invoke('mraid', 'storePicture', {url: url});
        },
        createCalendarEvent: function (event) {
            invoke('mraid', 'createCalendarEvent', {event: JSON.stringify(event || {})});
        },

        // ---- called by the SDK ----
        setPlacementType: function (type) {
            placementType = type;
        },
        setSupports: function (feature, supported) {
            supports[feature] = supported === true || supported === 'true';
        },
        setScreenSize: function (size) {
            screenSize = parse(size);
        },
        setMaxSize: function (size) {
            maxSize = parse(size);
        },
        setDefaultPosition: function (position) {
            defaultPosition = parse(position);
        },
        setCurrentPosition: function (position) {
            var previous = currentPosition;
            currentPosition = parse(position);
            if (state !== 'loading' && (previous.width !== currentPosition.width || previous.height !== currentPosition.height)) {
                fire('sizeChange', [currentPosition.width, currentPosition.height]);
            }
        },
        setState: function (newState) {
            if (state !== newState) {
                state = newState;
                fire('stateChange', [state]);
            }
        },
        setViewable: function (value) {
            var isViewable = value === true || value === 'true';
            if (viewable !== isViewable) {
                viewable = isViewable;
                fire('viewableChange', [viewable]);
            }
        },
        setExposureChange: function (value) {
            exposure = parse(value);
            fire('exposureChange', [exposure.exposedPercentage, exposure.visibleRectangle, null]);
        },
        setCurrentAppOrientation: function (value) {
            appOrientation = parse(value);
        },
        fireEvent: function (event) {
            fire(event, []);
        },
        fireErrorEvent: function (message, action) {
            fire('error', [message, action]);
        }
    };

    window.mraid = mraid;

    // ---- SDK reports ----
    window.vallaniaBridge = {
        click: function (url) {
            invoke('bridge', 'click', {url: url});
        },
        impression: function () {
            invoke('bridge', 'impression');
        },
        supportMraid: function (support) {
            invoke('bridge', 'supportMraid', {mraid: support ? 1 : 0});
        }
    };

    // The page has rendered once it has loaded: its impression is reported, then the SDK is asked
    // to start MRAID (it answers with the placement, sizes, state and the 'ready' event).
    var started = false;

    function start() {
        if (started) {
            return;
        }
        started = true;
        invoke('bridge', 'impression');
        invoke('mraid', 'initialize');
    }

    if (document.readyState === 'complete') {
        setTimeout(start, 0);
    } else {
        window.addEventListener('load', start);
    }
})();
