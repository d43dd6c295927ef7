package com.pelvador.ilib.share.sns;

public interface SnsSession {

    class SnsResult {

        public SnsSession session;

        public SnsException error;

        public SnsResult(SnsSession session, SnsException error) {
            this.session = session;
            this.error = error;
        }

        @Override
        public String toString() {
            return String.format("{login=%s, error=%s}", session, error);
        }
    }

    class SnsCallback {

    	public void onCompleted(SnsResult result) {
    		// The default throws, so every callback that can complete must override it.
    		throw new NullPointerException();
    	};

        /**
         * Optional. The default ignores progress.
         */
        public void onProgress(int progress) {}
    }

    boolean isLoggedIn();

    SnsRequest getRequest();

    boolean hasPermission(int permissionFlags);
}
