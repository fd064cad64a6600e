// Stand-in for the cloud scan SDK's LegitState (not the SDK); also named com.c.a.b.e in the scan code.
package com.cloudscan.engine.model;

public enum LegitState {
    GOOD,
    /** the label of a well-known app under another package name */
    FAKE
}
