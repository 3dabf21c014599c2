/*
 * Consumer that ignores JSON results, for requests whose reply needs no handling.
 */
package com.garnolio.guard;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class JsonDiscardConsumer implements Consumer<JSONObject> {
    @Override
    public void accept(JSONObject result) {
    }
}
