package e.g.b;

/**
 * Thrown when campaign details are missing an id.
 */
public class a extends Exception {

    public a(String message) {
        super(message);
    }
}
