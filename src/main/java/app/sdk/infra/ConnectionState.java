/*
 * States of a connection; CLOSE is the only declared constant.
 */
package app.sdk.infra;

public enum ConnectionState {
    CLOSE
}
