package e.g.g.h.d;

/**
 * Why an engagement request failed: it could not be sent or was refused, or its answer could not
 * be read.
 */
public enum c_2 {
    REQUEST,
    RESPONSE
}
