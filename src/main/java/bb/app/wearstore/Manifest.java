/*
 * Holds the name of the app's custom cloud-messaging permission as a constant.
 */
package bb.app.wearstore;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "bb.app.wearstore.permission.C2D_MESSAGE";
    }
}
