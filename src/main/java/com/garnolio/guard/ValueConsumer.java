package com.garnolio.guard;

import org.json.JSONObject;

/** Receives one JSON value: a status or error reply, or the entry the user chose. */
@FunctionalInterface
public interface ValueConsumer {
    void accept(JSONObject value);
}
