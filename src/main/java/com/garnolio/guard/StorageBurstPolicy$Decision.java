/*
 * Three decision values, ordered NONE, NOTICE, then INTERVENE.
 */
package com.garnolio.guard;

enum StorageBurstPolicy$Decision {
    NONE,
    NOTICE,
    INTERVENE
}
