package app.config;

/**
 * Types of configuration values
 */
public enum ConfigValueType {
    /**
     * There is one constant per value kind read by RuntimeConfig: integer, boolean, dimension and
     * string.
     */
    Integer,
    Boolean,
    Dimension,
    String
}
