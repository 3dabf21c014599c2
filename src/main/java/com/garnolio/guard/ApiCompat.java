/*
 * Static wrappers around platform calls for render effects, content-info building, overlay hiding
 * and window rounded corners. Each method forwards its arguments to one platform call and returns
 * that call's result, adding no checks of its own.
 */
package com.garnolio.guard;

public abstract class ApiCompat {
/**
 * Passing null removes any render effect, such as a blur, from the view.
 */
public static void clearImageRenderEffect(android.widget.ImageView target) {
    target.setRenderEffect(null);
}

public static void setNodeRenderEffect(android.graphics.RenderNode node, android.graphics.RenderEffect effect) {
    node.setRenderEffect(effect);
}

/**
 * CLAMP edge mode repeats the edge pixels outward, so the blur does not fade to transparent at the
 * bounds.
 */
public static android.graphics.RenderEffect createBlurEffect(float radiusX, float radiusY) {
    return android.graphics.RenderEffect.createBlurEffect(radiusX, radiusY, android.graphics.Shader.TileMode.CLAMP);
}

/**
 * Same blur as above, but applied on top of the given input effect, so the two effects are
 * chained.
 */
public static android.graphics.RenderEffect createBlurEffectWithInput(float radiusX, float radiusY, android.graphics.RenderEffect input) {
    return android.graphics.RenderEffect.createBlurEffect(radiusX, radiusY, input, android.graphics.Shader.TileMode.CLAMP);
}

public static android.view.ContentInfo.Builder newContentInfoBuilder(android.content.ClipData clip, int source) {
    return new android.view.ContentInfo.Builder(clip, source);
}

public static void setContentFlags(android.view.ContentInfo.Builder builder, int flags) {
    builder.setFlags(flags);
}

public static void setContentLinkUri(android.view.ContentInfo.Builder builder, android.net.Uri linkUri) {
    builder.setLinkUri(linkUri);
}

public static void setContentExtras(android.view.ContentInfo.Builder builder, android.os.Bundle extras) {
    builder.setExtras(extras);
}

/**
 * Hides non-system overlay windows over this window; this class offers no call to turn the hiding
 * back off.
 */
public static void hideOverlayWindows(android.view.Window window) {
    window.setHideOverlayWindows(true);
}

/**
 * Despite the method name, this reads only the top-left corner; the platform returns null when the
 * display reports no rounded corner there.
 */
public static android.view.RoundedCorner topRoundedCorner(android.view.WindowInsets windowInsets) {
    return windowInsets.getRoundedCorner(android.view.RoundedCorner.POSITION_TOP_LEFT);
}

public static android.view.RoundedCorner topRightRoundedCorner(android.view.WindowInsets windowInsets) {
    return windowInsets.getRoundedCorner(android.view.RoundedCorner.POSITION_TOP_RIGHT);
}
}
