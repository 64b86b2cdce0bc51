var exec = require('cordova/exec');

/**
 * The page's side of VestochkaPlugin: vestochkaplugin.ACTION(args, success, error) for each action
 * that the plugin answers.
 */
var vestochkaplugin = {
    /** The plugin calls this with each push's payload once the page has registered; replace it. */
    onNotificationReceived: function (payload) {}
};

['generateKeyPair', 'deleteKeys', 'getPublicKeyString', 'getPushToken', 'storePushToken', 'getOldPushToken',
    'setClientId', 'log', 'removeNotification', 'removeAllNotifications', 'getNotifications',
    'registerNotification', 'deregisterNotification', 'getSharedDirPath', 'checkDozeMode', 'enableDozeMode',
    'checkAutoStartBrand', 'showAutoStartSettings', 'isNotificationEnable', 'hasBeenRequested',
    'isHasNotification', 'readNotifications', 'isStartByVsk', 'createNotificationChannel'
].forEach(function (action) {
    vestochkaplugin[action] = function (args, success, error) {
        exec(success, error, 'VestochkaPlugin', action, args || []);
    };
});

module.exports = vestochkaplugin;
