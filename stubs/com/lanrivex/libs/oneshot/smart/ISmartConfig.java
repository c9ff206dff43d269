/*
 * Stand-in for the GMT one-shot library's ISmartConfig (a vendor binary that no registry serves).
 */
package com.lanrivex.libs.oneshot.smart;

public interface ISmartConfig {
    /** Sends one round of the configuration; false once the run was stopped. */
    boolean startConfig(String password);

    void stopConfig();
}
