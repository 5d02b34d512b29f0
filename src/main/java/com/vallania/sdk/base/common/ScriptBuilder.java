package com.vallania.sdk.base.common;

/** Joins the parts of a JavaScript statement, in order (e.g. "mraid.setState('", state, "');"). */
public abstract class ScriptBuilder {

    public static String build(Object... parts) {
        return StringUtil.concat(parts);
    }
}
