/*
 * Holds this package's custom C2D_MESSAGE permission name as a constant.
 */
package it.fenmero.fenmero;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "it.fenmero.fenmero.permission.C2D_MESSAGE";
    }
}
