package com.branevik.job.link;

/** A call that did not return a value: the host said it could not be done,
    or it could not be reached. */
public class CallException extends Exception {
        private static final long serialVersionUID = 1L;
        /**
         * The kind of failure, such as "timeout", "no_host", "cancelled", "busy", or the code the
         * host sent.
         */
        public final String code;

        public CallException( String code, String text ) {
                super( text );
                this.code = code;
        }

        public String toString() {
                return "CallException(" + code + "): " + getMessage();
        }
}
