/*
 * Holds an editable set of treatment actions: an order over all four actions plus the enabled
 * subset, seeded from config by mode. Preset modes fill fixed sets, while custom mode reads a list
 * or single action stored under older keys. moveAction reorders actions and switches to custom
 * when the enabled output changes. toEnabledJsonArray emits the enabled actions in the current
 * order.
 */
package com.garnolio.guard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class TreatmentActionDraft {
	public static final String[] ALL_ACTIONS = {"stop", "pulse", "disable", "uninstall"};

	public String mode;
	public final ArrayList<String> actionOrder = new ArrayList<>();
	public final LinkedHashSet<String> enabledActions = new LinkedHashSet<>();

	public TreatmentActionDraft(JSONObject config, boolean active) {
		String suffix = active ? "active" : "manual";
		// The active draft reads activeMode with balanced as default; the manual draft reads
		// manualMode and falls back to "mode". Unknown values become balanced.
		String defaultMode = active ? "balanced" : config.optString("mode", "balanced");
		mode = config.optString(suffix + "Mode", defaultMode);
		List<String> modes = Arrays.asList("lenient", "balanced", "strict", "extreme", "custom");
		if (!modes.contains(mode)) mode = "balanced";
		if (!"custom".equals(mode)) {
			applyMode(mode);
			return;
		}
		// Custom mode keeps valid, unique actions in config order, falls back to a single action
		// (default pulse), then appends the missing actions. Example: ["uninstall","stop","stop"]
		// gives the order uninstall, stop, pulse, disable with uninstall and stop enabled.
		JSONArray legacyActions = config.optJSONArray(suffix + "CustomActions");
		if (legacyActions != null) {
			for (int i = 0; i < legacyActions.length(); i++) {
				String action = legacyActions.optString(i);
				if (Arrays.asList(ALL_ACTIONS).contains(action) && !actionOrder.contains(action)) {
					actionOrder.add(action);
					enabledActions.add(action);
				}
			}
		}
		if (enabledActions.isEmpty()) {
			String legacySingle = config.optString(suffix + "CustomAction", "pulse");
			enabledActions.add(Arrays.asList(ALL_ACTIONS).contains(legacySingle) ? legacySingle : "pulse");
		}
		for (String action : ALL_ACTIONS) {
			if (!actionOrder.contains(action)) actionOrder.add(action);
		}
	}

	public final void applyMode(String nextMode) {
		mode = nextMode;
		actionOrder.clear();
		actionOrder.addAll(Arrays.asList(ALL_ACTIONS));
		enabledActions.clear();
		// Lenient enables only stop; any other mode enables disable, and strict or extreme add
		// uninstall.
		if ("lenient".equals(nextMode)) {
			enabledActions.add("stop");
		} else {
			enabledActions.add("disable");
			if ("strict".equals(nextMode) || "extreme".equals(nextMode)) enabledActions.add("uninstall");
		}
	}

	/**
	 * Example: with disable and uninstall enabled, moving uninstall to index 0 changes the output
	 * to ["uninstall","disable"], so mode becomes custom. Moving pulse when only disable is
	 * enabled leaves the output the same and keeps the mode.
	 */
	public final boolean moveAction(int to, String action) {
		int current = actionOrder.indexOf(action);
		boolean changed = current >= 0 && to >= 0 && to < actionOrder.size() && current != to;
		if (!changed) return false;
		String before = toEnabledJsonArray().toString();
		actionOrder.remove(current);
		actionOrder.add(to, action);
		if (!before.equals(toEnabledJsonArray().toString())) mode = "custom";
		return true;
	}

	/**
	 * Labels depend on the mode, and any unrecognised action gets the uninstall label.
	 */
	public final String labelFor(String action) {
		if ("stop".equals(action)) return "强制停止";
		if ("pulse".equals(action)) return "挂起";
		if ("disable".equals(action)) return "balanced".equals(mode) ? "短暂冻结" : "冻结";
		return "custom".equals(mode) ? "删除" : "删除前确认";
	}

	public final JSONArray toEnabledJsonArray() {
		JSONArray result = new JSONArray();
		for (String action : actionOrder) if (enabledActions.contains(action)) result.put(action);
		return result;
	}
}
