package in.mellavo.wordon;

/** Permission names declared by the app.
 * 
 */
public final class Manifest {
    /**
     * Holds the custom permission strings declared for this package.
     */
    public static final class permission {
        /**
         * Permission to initiate C2D messages.
         */
        public static final String C2D_MESSAGE ="in.mellavo.wordon.permission.C2D_MESSAGE";
    }
}
