package com.fennofen.dt.esimsdk.model;

/**
 * The two parts of an eSIM activation code: the SM-DP+ server address and the matching id.
 */
public final class ActivationCode {
    private final String smdpAddress;
    private final String matchingId;

    public ActivationCode(String smdpAddress, String matchingId) {
        this.smdpAddress = smdpAddress;
        this.matchingId = matchingId;
    }

    public String getSmdpAddress() {
        return smdpAddress;
    }

    public String getMatchingId() {
        return matchingId;
    }
}
