package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.services.StatusesService;

/**
 * Stand-in for the sign-in and posting service's entry point: it keeps the active session and
 * hands out the posting service. No network.
 */
public class Twitter {

    public static class SessionManager {

        private TwitterSession activeSession;

        public TwitterSession getActiveSession() {
            return activeSession;
        }

        /**
         * Null is taken here and signs out; the real manager throws on null.
         */
        public void setActiveSession(TwitterSession session) {
            activeSession = session;
        }
    }

    public static class ApiClient {

        public StatusesService getStatusesService() {
            return new StatusesService();
        }
    }

    private static final SessionManager sessionManager = new SessionManager();

    public static SessionManager getSessionManager() {
        return sessionManager;
    }

    public static ApiClient getApiClient(TwitterSession session) {
        // Ignores the session and builds a new client; the real kit caches one per session.
        return new ApiClient();
    }
}
