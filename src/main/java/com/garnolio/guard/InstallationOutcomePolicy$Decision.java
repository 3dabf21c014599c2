/*
 * Enumerates three installation outcomes as plain constants.
 */
package com.garnolio.guard;

enum InstallationOutcomePolicy$Decision { INSTALLED, WAIT, SYSTEM_INSTALL }
