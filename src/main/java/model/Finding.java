package model;

import org.json.JSONObject;

/** One entry of a Trend scan result's {@code findings} array. */
public final class Finding {
    /** Rule that matched; empty when absent. */
    public final String rule;
    /** Category of the rule; empty when absent. */
    public final String category;
    /** Human-readable description; falls back to the rule. */
    public final String description;
    /** The entry as the engine gave it. */
    public final JSONObject json;

    public Finding(JSONObject json) {
        this.json = json;
        this.rule = json.optString("rule", "");
        this.category = json.optString("category", "");
        this.description = json.optString("description", rule);
    }

    @Override
    public String toString() {
        return description;
    }
}
