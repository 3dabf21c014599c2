/*
 * Packs several deferred operations into one Function, picked by the marker stored as kind. Kinds
 * 0 and 2 apply or verify containment through the engine's privileges, and kind 1 restores a
 * ManualInterventionEscalation for a package from shared preferences. For the privilege kinds the
 * applied input must be a Boolean, and first and second are cast per kind.
 */
package com.garnolio.guard;

import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GuardFunction implements Function {
    public final int kind;
    public final GuardEngine engine;
    public final Object first;
    public final Object second;

    public GuardFunction(GuardEngine engine, Object first, Object second, int marker) {
        this.kind = marker;
        this.engine = engine;
        this.first = first;
        this.second = second;
    }
    @Override public Object apply(Object input) {
  switch (kind) {
case 0:
{GuardEngine.OverlayContainment containment=((GuardEngine.OverlayContainment)first);ContainmentCallback callback=((ContainmentCallback)second);return engine.privileges.applyContainment(containment.snapshot,(Boolean)input,callback);}
// Reads the entry saved under the package name and falls back to an empty object. Missing slots in
// the saved state read as -1 rather than failing.
case 1:
{String packageName=((String)first);String identity=((String)second);
// 仅在存档身份一致且计数完整时沿用历史计数
try{JSONObject saved=new JSONObject(engine.context.getSharedPreferences("manual-intervention-escalation-v1",0).getString(packageName,"{}"));if(identity.equals(saved.optString("identity"))){JSONArray state=saved.optJSONArray("state");if(state!=null&&state.length()==5){long[] counts=new long[5];for(int i=0;i<5;i++)counts[i]=state.optLong(i,-1L);return new ManualInterventionEscalation(counts);}}}catch(Exception error){engine.logEvent("manualEscalation",packageName,false,"历史计数读取失败");}
// Reached on an identity mismatch, a missing or wrongly sized state array, or a logged read error;
// each starts a fresh escalation.
return new ManualInterventionEscalation();}
case 2:
{GuardEngine.OverlayContainment containment=((GuardEngine.OverlayContainment)first);VerificationCallback callback=((VerificationCallback)second);return engine.privileges.verifyContainment(containment.snapshot,(Boolean)input,callback);}
// Any kind other than 0, 1 or 2 lands here. Unlike kind 0, first is the snapshot itself rather
// than a containment wrapper.
default:
{InterventionSnapshot snapshot=((InterventionSnapshot)first);ContainmentCallback callback=((ContainmentCallback)second);return engine.privileges.applyContainment(snapshot,(Boolean)input,callback);}
}}
}
