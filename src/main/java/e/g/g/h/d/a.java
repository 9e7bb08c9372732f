package e.g.g.h.d;

/**
 * Hears the outcome of an engagement request: a with the answer, d with the failure.
 */
public interface a {
    void a(e.g.g.h.e.a result);

    void d(c_2 error, Exception exception);
}
