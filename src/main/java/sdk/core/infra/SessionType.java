/*
 * Names session types with two constants, ALL and AGENT.
 */
package sdk.core.infra;

public enum SessionType {
    ALL,
    AGENT
}
