package br.nik.memorialivre;

/**
 * Declares one string constant naming a permission within this package's namespace.
 */
public final class Manifest {
    public static final class permission {
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION = "br.nik.memorialivre.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

    }
}
