/*
 * Stand-in for iFlytek's speech SDK (UnderstanderResult): the cloud speech service is not served by any registry and
 * is not rebuilt here. Only the members that the voice plugin calls.
 */
package com.iflytek.cloud;

public class UnderstanderResult {
    private final String resultString;

    public UnderstanderResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
