/*
 * Names push services; FCM is the only constant it has.
 */
package sdk.core.infra;

public enum PushType {
    FCM
}
