/*
 * Cordova entry point for DNS service discovery: execute maps the JavaScript action name to browse
 * or resolve, queues the work on Cordova's thread pool and returns at once. The queued task lazily
 * builds one JmDNSHelper bound to the activity and registers it for activity pause and resume
 * before dispatching. Results reach JavaScript through the CallbackContext passed on to the
 * helper; any exception during setup or dispatch becomes an error callback with its message.
 */
package com.zenrevo.dalmefen.plugin.dnssd;

import android.util.Log;

import com.zenrevo.dalmefen.ResumableActivity;
import com.zenrevo.dalmefen.plugin.dnssd.jmdns.JmDNSHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DnsSDPlugin extends CordovaPlugin {

    private static final String TAG = DnsSDPlugin.class.getName();

    private enum Action {
        BROWSE("browse"),
        RESOLVE("resolve"),
        UNDEFINED("");

        private final String actionName;

        private Action(String actionName) {
            this.actionName = actionName;
        }

        public String getActionName() {
            return actionName;
        }

        @Override
        public String toString() {
            return actionName;
        }

        /**
         * Matches exactly and case-sensitively, e.g. "browse" gives BROWSE while "Browse" or null
         * gives UNDEFINED.
         */
        public static Action parse(String name) {
            Action eventAction = UNDEFINED;

            for (Action action : values()) {
                if (action.getActionName().equals(name)) {
                    eventAction = action;
                    break;
                }
            }
            return eventAction;
        }
    }

    private DNSHelper dnsHelper;

    @Override
    public boolean execute(final String actionName, final JSONArray args, final CallbackContext callbackContext)
            throws JSONException {

        final Action action = Action.parse(actionName);

        Log.d(TAG, "Action: " + action);

        // The task runs even for UNDEFINED, where it only creates the helper if needed and then
        // does nothing.
        executeInThreadPool(new Runnable() {
            @Override
            public void run() {
                try {
                    createDNSHelperIfNeeded();
                    switch (action) {
                    case BROWSE:
                        browse(args, callbackContext);
                        break;
                    case RESOLVE:
                        resolve(args, callbackContext);
                        break;
                    default:
                        break;
                    }
                } catch (Exception e) {
                    callbackContext.error(e.getMessage());
                }
            }
        });

        // Returning false lets Cordova report an unknown action as invalid; true means the result
        // arrives later via the callback.
        return action != Action.UNDEFINED;
    }

    /**
     * Synchronized so concurrent pool tasks build only one helper; the field is set only after
     * init succeeds, so a failed init is retried on the next call. The activity must implement
     * ResumableActivity or the cast throws.
     */
    private synchronized void createDNSHelperIfNeeded() throws Exception {
        if (dnsHelper == null) {
            DNSHelper helper = new JmDNSHelper();
            helper.init(cordova.getActivity());
            dnsHelper = helper;
            ((ResumableActivity) cordova.getActivity()).setActivityPauseResumeListener(
                    new DNSActivityPauseResumeListener(dnsHelper, cordova.getThreadPool()));
        }
    }

    private void executeInThreadPool(Runnable runnable) {
        cordova.getThreadPool().execute(runnable);
    }

    private void browse(JSONArray args, CallbackContext callbackContext) {
        try {
            // Browse args are [type, domain]; a missing or non-string element throws and is
            // reported through callbackContext.error.
            final String type = (String) args.get(0);
            final String domain = (String) args.get(1);
            Log.i(TAG, "Browse: " + type + " on " + domain);
            dnsHelper.browse(new ServiceData(type, domain), callbackContext);
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    private void resolve(JSONArray args, CallbackContext callbackContext) {
        try {
            // Resolve args are ordered [name, type, domain].
            final String name = (String) args.get(0);
            final String type = (String) args.get(1);
            final String domain = (String) args.get(2);
            ServiceData serviceData = new ServiceData(type, domain, name);
            Log.i(TAG, "resolve: " + serviceData);
            dnsHelper.resolveService(serviceData, callbackContext);
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }
}
