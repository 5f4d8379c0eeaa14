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

        public void setActiveSession(TwitterSession session) {
            activeSession = session;
        }
    }

    public static class ApiClient {

        private final TwitterSession session;

        ApiClient(TwitterSession session) {
            this.session = session;
        }

        public StatusesService getStatusesService() {
            return new StatusesService(session);
        }
    }

    private static final SessionManager sessionManager = new SessionManager();

    public static SessionManager getSessionManager() {
        return sessionManager;
    }

    public static ApiClient getApiClient(TwitterSession session) {
        return new ApiClient(session);
    }
}
