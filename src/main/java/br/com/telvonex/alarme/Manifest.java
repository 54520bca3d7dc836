package br.com.telvonex.alarme;

/**
 * The string must match the permission declared for this package.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission to receive remote notifications from Google Cloud Messaging.
         */
        public static final String C2D_MESSAGE="br.com.telvonex.alarme.permission.C2D_MESSAGE";
    }
}
