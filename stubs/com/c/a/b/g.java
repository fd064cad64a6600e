// Stand-in for the cloud scan SDK's server region (not the SDK); the local engine has no server, so it is unused.
package com.c.a.b;

public enum g {
    INTL
}
