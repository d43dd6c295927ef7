package com.pelvador.ilib.share.sns;

public interface SnsSession {

    class SnsResult {

        public SnsSession session;

        public SnsException error;

        /** The same session, under the name the settings screen reads. */
        public SnsSession token;

        public SnsResult(SnsSession session, SnsException error) {
            this.session = session;
            this.token = session;
            this.error = error;
        }

        @Override
        public String toString() {
            return String.format("{login=%s, error=%s}", session, error);
        }
    }

    class SnsCallback {

    	public void onCompleted(SnsResult result) {
    		onResult(result);
    	};

    	/**
    	 * The same event under its other name. The default throws, so every callback that can
    	 * complete must override one of the two.
    	 */
    	public void onResult(SnsResult result) {
    		throw new NullPointerException();
    	}

        /**
         * Optional. The default ignores progress.
         */
        public void onProgress(int progress) {}
    }

    /** A session whose token expired counts as logged out. */
    default boolean isLoggedIn() {
        return !isExpired();
    }

    /** Without a login requirement nothing expires. */
    default boolean isExpired() {
        return requiresLogin() && !isLoggedIn();
    }

    default boolean isClosed() {
        return isExpired();
    }

    default boolean requiresLogin() {
        return true;
    }

    default boolean isSupported(int actionType) {
        return true;
    }

    /** A new request on this session. */
    SnsRequest newRequest();

    default SnsRequest getRequest() {
        return newRequest();
    }

    default SnsRequest getRequester() {
        return newRequest();
    }

    /** A session that needs no login has every permission. */
    default boolean hasPermission(int permissionFlags) {
        return !requiresLogin();
    }

    default boolean hasPermissions(int permissionFlags) {
        return hasPermission(permissionFlags);
    }
}
