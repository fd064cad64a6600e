/*
 * Stand-in for the outside battery SDK's lock class (not that SDK): callers lock on StatsLock.class.
 */
package com.battery.manager;

public final class StatsLock {
}
