package com.garnolio.guard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser and classifier for bounded `dumpsys window windows` text.
 * The parser never executes shell commands and does not use Android classes.
 */
public abstract class WmsOverlayPolicy {

    /**
     * Cap on parsed blocks: headers after the 256th are ignored, so a large dump cannot grow the
     * record list without limit.
     */
    private static final int MAX_WINDOW_RECORDS = 256;
    /**
     * Cap on distinct packages reported by findCoveringOverlays; windows of further new packages
     * are dropped, while packages already listed still gather titles.
     */
    private static final int MAX_OVERLAYS = 32;
    static final int TYPE_ACCESSIBILITY_OVERLAY = 2032;

    /**
     * Numeric window types that set WindowRecord.hasOverlayType; the set is wrapped unmodifiable,
     * so attempts to change it throw UnsupportedOperationException.
     */
    public static final Set<Integer> overlayWindowTypes;

    static {
        Integer[] types = {
                2002, // TYPE_PHONE legacy overlay
                2003, // TYPE_SYSTEM_ALERT
                2006, // TYPE_SYSTEM_OVERLAY
                2010, // TYPE_SYSTEM_ERROR
                2032, // TYPE_ACCESSIBILITY_OVERLAY
                2038  // TYPE_APPLICATION_OVERLAY
        };
        Set<Integer> set = new HashSet<>();
        Collections.addAll(set, types);
        overlayWindowTypes = Collections.unmodifiableSet(set);
    }

    /**
     * Multiline anchor: only a line that starts, after optional whitespace, with "Window #" and
     * digits begins a block, so a "Window{...}" identity in the middle of a line does not split
     * one.
     */
    public static final Pattern windowHeaderPattern =
            Pattern.compile("(?m)^\\s*Window\\s+#\\d+\\b");
    /**
     * Captures the token after "Window{" up to whitespace or a closing brace, and only when a user
     * tag such as u0 follows; the result becomes the window title.
     */
    public static final Pattern windowIdentityPattern =
            Pattern.compile("\\bWindow\\{([^\\s}]+)\\s+u\\d+\\b");
    /**
     * Accepts only dotted names that start with a letter and have at least one dot:
     * "package=com.example.app" yields "com.example.app", while "package=foo" yields no match.
     */
    public static final Pattern packageNamePattern =
            Pattern.compile("(?m)\\b(?:mOwnerPackageName|ownerPackageName|packageName|package)\\s*[=:]\\s*([A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)+)");
    /**
     * Same keys as packageNamePattern but captures any token up to whitespace, comma or brace, so
     * parseWindowRecord can detect a first package value that the strict pattern would not accept.
     */
    public static final Pattern packageTokenPattern =
            Pattern.compile("(?m)\\b(?:mOwnerPackageName|ownerPackageName|packageName|package)\\s*[=:]\\s*([^\\s,}]+)");
    /**
     * Reads the package from component text that follows a user tag, such as "u0
     * com.example.app/.MainActivity".
     */
    public static final Pattern ownerPackagePattern =
            Pattern.compile("\\bu\\d+\\s+([A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)+)/[A-Za-z0-9_.$]+");
    /**
     * Digits only, so a negative uid never matches; the bare key "uid" is accepted as well as the
     * owner keys.
     */
    public static final Pattern ownerUidPattern =
            Pattern.compile("(?m)\\b(?:mOwnerUid|ownerUid|uid)\\s*[=:]\\s*(\\d+)\\b");
    /**
     * Layers may be negative; parseWindowRecord tries this pattern first and falls back to
     * baseLayerPattern.
     */
    public static final Pattern layerPattern =
            Pattern.compile("(?m)\\b(?:mLayer|layer)\\s*[=:]\\s*(-?\\d+)");
    public static final Pattern baseLayerPattern =
            Pattern.compile("(?m)\\bmBaseLayer\\s*[=:]\\s*(-?\\d+)");
    /**
     * Groups 1 to 4 are left, top, right and bottom from the "[left,top][right,bottom]" form.
     */
    public static final Pattern framePattern =
            Pattern.compile("(?m)\\b(?:mFrame|frame)\\s*=\\s*\\[\\s*(-?\\d+)\\s*,\\s*(-?\\d+)\\s*\\]\\s*\\[\\s*(-?\\d+)\\s*,\\s*(-?\\d+)\\s*\\]");
    /**
     * A purely numeric value matches here but never typeNamePattern, whose captured value must
     * begin with a letter.
     */
    public static final Pattern typeNumberPattern =
            Pattern.compile("(?m)\\b(?:ty|type|windowType)\\s*[=:]\\s*(\\d+)\\b");
    public static final Pattern typeNamePattern = Pattern.compile(
            "(?i)\\b(?:ty|type|windowType)\\s*[=:]\\s*([A-Z][A-Z0-9_]+)");

    /**
     * A false answer or a RuntimeException from verifyOwner makes both finders reject the window.
     */
    public interface OwnerVerifier {
        boolean verifyOwner(int uid, String packageName);
    }

    /**
     * Consulted only when the dump names no package; a RuntimeException counts as no package, and
     * any returned name must still pass the dotted-name format check.
     */
    public interface OwnerResolver {
        String resolvePackage(int uid);
    }

    /**
     * Immutable report of one covering package; coverage is the clipped fraction of the display
     * from 0 to 1 and index is the record's position in parse order. When several windows of one
     * package qualify, windowTitle holds their sorted titles joined by ";" and every other field
     * comes from the first such window.
     */
    public static final class Overlay {
        public final String packageName;
        public final String windowTitle;
        public final int ownerUid;
        public final int windowType;
        public final boolean isOverlayType;
        public final double coverage;
        public final int index;
        public final int frameLeft;
        public final int frameTop;
        public final int frameRight;
        public final int frameBottom;

        public Overlay(String packageName, String windowTitle, int ownerUid,
                       int windowType, double coverage, int index,
                       int frameLeft, int frameTop, int frameRight,
                       int frameBottom) {
            this.packageName = packageName;
            this.windowTitle = windowTitle == null ? "" : windowTitle;
            this.ownerUid = ownerUid;
            this.windowType = windowType;
            this.isOverlayType = windowType == TYPE_ACCESSIBILITY_OVERLAY;
            this.coverage = coverage;
            this.index = index;
            this.frameLeft = frameLeft;
            this.frameTop = frameTop;
            this.frameRight = frameRight;
            this.frameBottom = frameBottom;
        }
    }

    public static final class PromptCoverage {
        public final String packageName;
        public final String windowTitle;
        public final int ownerUid;
        public final int windowType;
        public final int displayId;

        /**
         * All fields are copied from promptWindow; a null title is stored as the empty string.
         */
        public PromptCoverage(WindowRecord promptWindow, WindowRecord anchorWindow) {
            this.packageName = promptWindow.packageName;
            this.windowTitle = promptWindow.windowTitle == null
                    ? "" : promptWindow.windowTitle;
            this.ownerUid = promptWindow.ownerUid;
            this.windowType = promptWindow.windowType;
            this.displayId = promptWindow.displayId;
        }
    }

    public static final class PromptCoverageSnapshot {
        public final boolean coversPrompt;
        public final boolean hasOverlays;
        public final List<Overlay> overlays;

        public PromptCoverageSnapshot(boolean coversPrompt, boolean hasOverlays,
                               List<Overlay> overlays) {
            this.coversPrompt = coversPrompt;
            this.hasOverlays = hasOverlays;
            // Copying into a new list means later changes to the caller's list do not show in the
            // snapshot.
            this.overlays = Collections.unmodifiableList(
                    new ArrayList<>(overlays));
        }

        public static PromptCoverageSnapshot empty() {
            return new PromptCoverageSnapshot(false, false,
                    Collections.<Overlay>emptyList());
        }
    }


    public static final class TopApplication {
        public final String packageName;

        public TopApplication(String packageName) {
            // A null name is stored as the empty string, the same value none() uses, so callers
            // can test for no result without a null check.
            this.packageName = packageName == null ? "" : packageName;
        }

        public static TopApplication none() {
            return new TopApplication("");
        }
    }

    /**
     * Works in two passes over the parsed records: the first finds the anchor formed by visible
     * application windows, the second keeps trusted overlay-type windows stacked above that anchor
     * and covering at least minCoverage of the display.
     */
    public static List<Overlay> findCoveringOverlays(
            String wmsDump, int displayW, int displayH, String ownPackage,
            OwnerVerifier verifier, OwnerResolver resolver,
            double minCoverage) {
        // Double.isNaN is needed because every comparison with NaN is false, so a NaN minCoverage
        // would otherwise pass the range checks.
        if (wmsDump == null || wmsDump.isEmpty()
                || wmsDump.length() > 1_048_576 || displayW <= 0
                || displayH <= 0 || Double.isNaN(minCoverage)
                || minCoverage < 0.0 || minCoverage > 1.0) {
            return Collections.emptyList();
        }

        ArrayList<WindowRecord> records = parseWindowRecords(wmsDump);

        // lowestVisibleAppIndex keeps the smallest parse index among anchor windows, while
        // lowestVisibleAppLayer keeps the largest known layer among them.
        int lowestVisibleAppIndex = Integer.MAX_VALUE;
        int lowestVisibleAppLayer = Integer.MIN_VALUE;
        boolean sawTrustedAnchor = false;
        for (WindowRecord window : records) {
            if (!window.applicationType || !window.visible
                    || !window.hasSurface || !window.frameValid
                    || window.exiting || window.displayId != 0) {
                continue;
            }
            lowestVisibleAppIndex = Math.min(lowestVisibleAppIndex, window.index);
            if (window.layer != Integer.MIN_VALUE) {
                lowestVisibleAppLayer = Math.max(lowestVisibleAppLayer, window.layer);
            }
            sawTrustedAnchor = true;
        }
        // Without any visible application window there is nothing to compare stacking against, so
        // no overlay is reported.
        if (!sawTrustedAnchor) return Collections.emptyList();

        ArrayList<Overlay> out = new ArrayList<>();
        // overlayIndexes maps a package to its position in out; windowTitles keeps a sorted set of
        // that package's titles.
        HashMap<String, Integer> overlayIndexes = new HashMap<>();
        HashMap<String, Set<String>> windowTitles = new HashMap<>();
        for (WindowRecord r : records) {
             // Records with conflicting package evidence are skipped here, before the resolver
             // could give them a package.
             if (!r.hasOverlayType || !r.visible || !r.hasSurface
                    || r.exiting || r.packageMismatch
                    || r.displayId != 0 || !r.frameValid) {
                continue;
            }

            // A negative uid means the dump had no uid or it did not parse, so neither callback is
            // asked.
            if (r.ownerUid < 0) continue;
            if (r.packageName == null) {
                // A null resolver also lands in the catch, because the resulting
                // NullPointerException is a RuntimeException.
                try {
                    r.packageName = resolver.resolvePackage(r.ownerUid);
                } catch (RuntimeException ignored) {
                    r.packageName = null;
                }
            }

            // The format check applies equally to names from the dump and from the resolver.
            if (r.packageName == null || !r.packageName.matches(
                    "[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)+")) continue;
            if (ownPackage != null && ownPackage.equals(r.packageName)) continue;

            boolean trustedOwner;
            // As with the resolver, a thrown RuntimeException, including one from a null verifier,
            // counts as an untrusted owner.
            try {
                trustedOwner = verifier.verifyOwner(r.ownerUid, r.packageName);
            } catch (RuntimeException ignored) {
                trustedOwner = false;
            }
            if (!trustedOwner) continue;

            boolean aboveTrustedUi;
            // Layers are compared only when both sides are known; otherwise the window must appear
            // earlier in the dump than every anchor. Example: anchor layers 21000 and 21005 give
            // 21005, so an overlay at 21005 is rejected and one at 21010 is kept.
            if (r.layer != Integer.MIN_VALUE
                    && lowestVisibleAppLayer != Integer.MIN_VALUE) {
                aboveTrustedUi = r.layer > lowestVisibleAppLayer;
            } else {
                aboveTrustedUi = r.index < lowestVisibleAppIndex;
            }
            if (!aboveTrustedUi) continue;

            // Fraction of the display covered by the window frame, clipped to
            // the display bounds.
            int left = r.frameLeft;
            int top = r.frameTop;
            int right = r.frameRight;
            int bottom = r.frameBottom;
            double coverage = 0.0;
            if (displayW > 0 && displayH > 0) {
                // Example: display 1080x2400 and frame [0,1200][1080,3000] give overlapW 1080 and
                // overlapH 2400-1200=1200, so coverage is 1080*1200/(1080*2400)=0.5; long
                // arithmetic keeps the products from overflowing int.
                long overlapW = Math.max(0L, (long) Math.min(right, displayW)
                        - Math.max(left, 0));
                long overlapH = Math.max(0L, (long) Math.min(bottom, displayH)
                        - Math.max(top, 0));
                long displayArea = (long) displayW * displayH;
                coverage = Math.min(1.0, (double) overlapW * overlapH / displayArea);
            }
            // The 1e-9 slack keeps windows that miss the threshold only by rounding: with
            // minCoverage 0.5 a coverage of 0.4999999999 is still kept.
            if (coverage + 1e-9 < minCoverage) continue;

            // Later windows of a listed package change only the title list; coverage, frame and
            // index stay those of the first window, and the package still counts once against
            // MAX_OVERLAYS.
            Integer existing = overlayIndexes.get(r.packageName);
            if (existing != null) {
                // A package already listed collects the titles of all its
                // matching windows.
                Set<String> titles = windowTitles.get(r.packageName);
                titles.add(r.windowTitle == null ? "" : r.windowTitle);
                // Overlay is immutable, so the entry is rebuilt with the joined titles; the
                // TreeSet sorts them and collapses duplicates.
                Overlay old = out.get(existing);
                out.set(existing, new Overlay(
                        old.packageName,
                        String.join(";", titles),
                        old.ownerUid, old.windowType, old.coverage,
                        old.index, old.frameLeft, old.frameTop,
                        old.frameRight, old.frameBottom));
            } else if (out.size() < MAX_OVERLAYS) {
                overlayIndexes.put(r.packageName, out.size());
                Set<String> titles = new TreeSet<>();
                titles.add(r.windowTitle == null ? "" : r.windowTitle);
                windowTitles.put(r.packageName, titles);
                out.add(new Overlay(
                        r.packageName, r.windowTitle, r.ownerUid,
                        r.windowType, coverage, r.index,
                        r.frameLeft, r.frameTop, r.frameRight, r.frameBottom));
            }
        }

        // Sorting comes after all merging because the positions stored in overlayIndexes refer to
        // the unsorted list.
        out.sort(Comparator.comparingInt(new SortKeyExtractor(1)));
        return Collections.unmodifiableList(out);
    }

    /**
     * Each block runs from the start of one header to the start of the next, and the last one to
     * the end of the text; text before the first header is dropped and a dump without headers
     * yields an empty list. Example: three headers give blocks [h1,h2), [h2,h3) and [h3,end),
     * indexed 0, 1 and 2.
     */
    public static ArrayList<WindowRecord> parseWindowRecords(String wmsDump) {
        ArrayList<WindowRecord> records = new ArrayList<>();
        Matcher headers = windowHeaderPattern.matcher(wmsDump);
        int recordStart = -1;
        while (headers.find()) {
            if (recordStart >= 0) {
                // The cap is checked before adding, so the loop stops with exactly
                // MAX_WINDOW_RECORDS records once reached.
                if (records.size() >= MAX_WINDOW_RECORDS) break;
                records.add(parseWindowRecord(records.size(),
                        wmsDump.substring(recordStart, headers.start())));
            }
            recordStart = headers.start();
        }
        // The block after the last header is added only while the cap still has room.
        if (recordStart >= 0 && records.size() < MAX_WINDOW_RECORDS) {
            records.add(parseWindowRecord(records.size(),
                    wmsDump.substring(recordStart)));
        }
        return records;
    }

    /**
     * Mutable parse result made only by parseWindowRecord; ownerUid and windowType of -1 and layer
     * of Integer.MIN_VALUE mean the value was not found, and packageName may be filled in later
     * from the resolver by either finder.
     */
    public static final class WindowRecord {
        public int index;
        public String windowTitle;
        public String packageName;
        public int ownerUid = -1;
        public int windowType = -1;
        public boolean hasOverlayType;
        public boolean applicationType;
        public boolean visible;
        public boolean packageMismatch;
        public int layer = Integer.MIN_VALUE;
        public boolean surfaceFlagPresent;
        public boolean hasSurface;
        public boolean hidden;
        public boolean exiting;
        /**
         * Stays 0 when the block has no mDisplayId, so such a record counts as display 0 in both
         * finders.
         */
        public int displayId;
        public boolean hasDisplayId;
        public int frameLeft;
        public int frameTop;
        public int frameRight;
        public int frameBottom;
        public boolean frameValid;

        private WindowRecord() {}
    }

    public static WindowRecord parseWindowRecord(int index, String block) {
        // Blocks from parseWindowRecords begin with a header match, so they are never empty.
        if (block == null || block.isEmpty()) return null;

        WindowRecord r = new WindowRecord();
        r.index = index;
        r.windowTitle = findFirstGroup(block, windowIdentityPattern);

        String targetPackage = findFirstGroup(block, packageNamePattern);
        String tokenPackage = findFirstGroup(block, packageTokenPattern);
        String ownerPackage = findFirstGroup(block, ownerPackagePattern);
        // A mismatch is flagged when the first package token is not a well-formed name, when it
        // differs from the first well-formed name, or when that name differs from the component
        // package. Example: "package=com.a.b" with "u0 com.c.d/.Main" is a mismatch and leaves
        // packageName null.
        r.packageMismatch = (tokenPackage != null
                && (targetPackage == null
                || !tokenPackage.equals(targetPackage)))
                || (targetPackage != null && ownerPackage != null
                && !targetPackage.equals(ownerPackage));
        r.packageName = r.packageMismatch
                ? null : targetPackage != null ? targetPackage : ownerPackage;

        String ownerUidText = findFirstGroup(block, ownerUidPattern);
        // Digit strings too large for int throw NumberFormatException and leave ownerUid at -1.
        if (ownerUidText != null) {
            int parsedUid = -1;
            try { parsedUid = Integer.parseInt(ownerUidText); }
            catch (RuntimeException ignored) {}
            r.ownerUid = parsedUid;
        }

        String typeNumberText = findFirstGroup(block, typeNumberPattern);
        String typeNameText = findFirstGroup(block, typeNamePattern);
        // A numeric type wins; the type name is used only when no number was found or it did not
        // fit an int.
        if (typeNumberText != null) {
            int parsedType = -1;
            try { parsedType = Integer.parseInt(typeNumberText); }
            catch (RuntimeException ignored) {}
            r.windowType = parsedType;
        }
        if (r.windowType < 0 && typeNameText != null) {
            // Upper-casing is needed because typeNamePattern is case-insensitive while
            // mapWindowTypeName matches upper-case names.
            r.windowType = mapWindowTypeName(
                    typeNameText.toUpperCase(Locale.ROOT));
        }
        // Names that mapWindowTypeName does not know give -1, which is never an overlay type.
        r.hasOverlayType = overlayWindowTypes.contains(r.windowType);

        // A type name decides the application flag; without a decisive name
        // the numeric type does.
        boolean applicationLabel = false;
        boolean labelDecided = false;
        // Example: "ty=APPLICATION_OVERLAY" contains OVERLAY and is not an application window;
        // "ty=TYPE_BASE_APPLICATION" matches no listed name, so the numeric rule decides, and
        // mapWindowTypeName strips TYPE_ and returns 1, which is in the application range 1 to 3.
        if (typeNameText != null) {
            String upper = typeNameText.toUpperCase(Locale.ROOT);
            if (upper.contains("OVERLAY")
                    || upper.contains("ACCESSIBILITY")
                    || upper.contains("STATUS_BAR")
                    || upper.contains("NAVIGATION_BAR")) {
                applicationLabel = false;
                labelDecided = true;
            } else if (upper.equals("BASE_APPLICATION")
                    || upper.equals("APPLICATION")
                    || upper.equals("APPLICATION_STARTING")
                    || upper.equals("TYPE_APPLICATION")) {
                applicationLabel = true;
                labelDecided = true;
            }
        }
        if (!labelDecided) {
            applicationLabel = r.windowType >= 1 && r.windowType <= 3;
        }
        r.applicationType = applicationLabel;

        // Unlike surfaceFlagPresent, hasSurface is true only for a value of true, 1 or 0x1.
        r.hasSurface = isFlagSet(block, "mHasSurface");
        r.surfaceFlagPresent = findFirstGroup(block, Pattern.compile(
                "\\bmHasSurface\\s*[=:]\\s*(true|false|0x[0-9a-f]+|\\d+)",
                Pattern.CASE_INSENSITIVE)) != null;

        String viewVisibility = findFirstGroup(block,
                Pattern.compile("(?m)\\bmViewVisibility\\s*=\\s*([^\\s]+)"));
        // Any value other than 0, 0x0 or VISIBLE counts as hidden, for example
        // "mViewVisibility=0x8"; an absent mViewVisibility does not.
        boolean explicitHidden = viewVisibility != null
                && !"0".equals(viewVisibility)
                && !"0x0".equalsIgnoreCase(viewVisibility)
                && !"VISIBLE".equalsIgnoreCase(viewVisibility);

        // A record is visible only with no explicit hidden value, at least one positive signal and
        // no negative one; with explicitHidden, visible stays false.
        boolean positiveVisibility = false;
        if (!explicitHidden) {
            String onScreen = findFirstGroup(block, Pattern.compile(
                    "(?m)\\bisOnScreen\\s*[=:]\\s*(true|false)"));
            String visible = findFirstGroup(block, Pattern.compile(
                    "(?m)\\bisVisible\\s*[=:]\\s*(true|false)"));
            String policyVisibility = findFirstGroup(block, Pattern.compile(
                    "(?m)\\bmPolicyVisibility\\s*[=:]\\s*(true|false)"));
            String readyForDisplay = findFirstGroup(block, Pattern.compile(
                    "\\bisReadyForDisplay\\(\\)\\s*=\\s*(true|false)"));
            String surfaceShown = findFirstGroup(block, Pattern.compile(
                    "\\b(?:shown|mSurfaceShown)\\s*=\\s*(true|false)"));
            positiveVisibility = "true".equalsIgnoreCase(onScreen)
                    || "true".equalsIgnoreCase(visible)
                    || "true".equalsIgnoreCase(readyForDisplay)
                    || "true".equalsIgnoreCase(surfaceShown);

            // A visible mViewVisibility together with mPolicyVisibility=true
            // also counts as positive evidence; any negative signal below
            // still rejects the record.
            if (!positiveVisibility && viewVisibility != null
                    && "true".equalsIgnoreCase(policyVisibility)) {
                positiveVisibility = true;
            }

            // Alpha counts as negative only when exactly zero: "alpha=0" and "alpha=0.0," match,
            // while "alpha=0.5" does not, because only zeros may follow the point before
            // whitespace, a comma, a brace or the end.
            boolean negativeVisibility =
                    "false".equalsIgnoreCase(onScreen)
                    || "false".equalsIgnoreCase(visible)
                    || "false".equalsIgnoreCase(policyVisibility)
                    || "false".equalsIgnoreCase(readyForDisplay)
                    || "false".equalsIgnoreCase(surfaceShown)
                    || isFlagSet(block, "mHidden")
                    || isFlagSet(block, "mLastHidden")
                    || isFlagSet(block, "mHiddenRequested")
                    || Pattern.compile(
                            "\\b(?:alpha|mAlpha)\\s*=\\s*0(?:\\.0+)?(?:\\s|$|[,}])")
                            .matcher(block).find()
                    || Pattern.compile("\\bmAppOpVisibility\\s*=\\s*false")
                            .matcher(block).find();
            r.visible = !explicitHidden && positiveVisibility && !negativeVisibility;
        }

        // Set when the visibility state is settled: the window is visible, or
        // the dump carries explicit hidden evidence.
        r.hidden = true;
        // A record that is not visible is marked hidden only on explicit evidence: a view
        // visibility of 4, 8, INVISIBLE or GONE, any listed key set to false, a hidden flag or
        // zero alpha; a block with no visibility data at all ends up neither visible nor hidden.
        if (!r.visible) {
            String hiddenVisibility = findFirstGroup(block,
                    Pattern.compile("\\bmViewVisibility\\s*=\\s*([^\\s]+)"));
            r.hidden = hiddenVisibility != null
                    && ("4".equals(hiddenVisibility)
                    || "8".equals(hiddenVisibility)
                    || "0x4".equalsIgnoreCase(hiddenVisibility)
                    || "0x8".equalsIgnoreCase(hiddenVisibility)
                    || "INVISIBLE".equalsIgnoreCase(hiddenVisibility)
                    || "GONE".equalsIgnoreCase(hiddenVisibility))
                    || Pattern.compile("\\b(?:isOnScreen|isVisible|mPolicyVisibility|shown|mSurfaceShown|mAppOpVisibility)\\s*[=:]\\s*false\\b|\\bisReadyForDisplay\\(\\)\\s*=\\s*false\\b", Pattern.CASE_INSENSITIVE).matcher(block).find()
                    || isFlagSet(block, "mHidden")
                    || isFlagSet(block, "mLastHidden")
                    || isFlagSet(block, "mHiddenRequested")
                    || Pattern.compile("\\b(?:alpha|mAlpha)\\s*=\\s*0(?:\\.0+)?(?:\\s|$|[,}])").matcher(block).find();
        }

        // Any one of these flags being set marks the window as on its way out, and both finders
        // then skip it.
        r.exiting = isFlagSet(block, "mRemoved")
                || isFlagSet(block, "mDestroying")
                || isFlagSet(block, "mExitAnimationRunning")
                || isFlagSet(block, "mAnimatingExit");

        String displayIdText = findFirstGroup(block,
                Pattern.compile("\\bmDisplayId\\s*=\\s*(\\d+)\\b"));
        int parsedDisplayId = 0;
        // When displayIdText is null, parseInt throws NumberFormatException, so a missing
        // mDisplayId leaves display 0.
        try { parsedDisplayId = Integer.parseInt(displayIdText); }
        catch (RuntimeException ignored) {}
        r.displayId = parsedDisplayId;
        // hasDisplayId is true only when the id is present and fits an int; an oversized value
        // leaves displayId at 0 with hasDisplayId false.
        if (displayIdText != null) {
            int checkedDisplayId = -1;
            try { checkedDisplayId = Integer.parseInt(displayIdText); }
            catch (RuntimeException ignored) {}
            r.hasDisplayId = checkedDisplayId >= 0;
        } else {
            r.hasDisplayId = false;
        }

        String layerText = findFirstGroup(block, layerPattern);
        if (layerText == null) layerText = findFirstGroup(block, baseLayerPattern);
        if (layerText != null) {
            // A layer that does not fit an int stays Integer.MIN_VALUE, the same value as unknown.
            int parsedLayer = Integer.MIN_VALUE;
            try { parsedLayer = Integer.parseInt(layerText); }
            catch (RuntimeException ignored) {}
            r.layer = parsedLayer;
        }

        // Only the first frame in the block is read; without one frameValid stays false and both
        // finders reject the record. Example: [0,0][0,100] has zero width and is not valid.
        Matcher frame = framePattern.matcher(block);
        if (frame.find()) {
            int parsedFrameLeft = 0;
            try { parsedFrameLeft = Integer.parseInt(frame.group(1)); }
            catch (RuntimeException ignored) {}
            r.frameLeft = parsedFrameLeft;

            int parsedFrameTop = 0;
            try { parsedFrameTop = Integer.parseInt(frame.group(2)); }
            catch (RuntimeException ignored) {}
            r.frameTop = parsedFrameTop;

            int parsedFrameRight = 0;
            try { parsedFrameRight = Integer.parseInt(frame.group(3)); }
            catch (RuntimeException ignored) {}
            r.frameRight = parsedFrameRight;

            int parsedFrameBottom = 0;
            try { parsedFrameBottom = Integer.parseInt(frame.group(4)); }
            catch (RuntimeException ignored) {}
            r.frameBottom = parsedFrameBottom;
            r.frameValid = r.frameRight > r.frameLeft
                    && r.frameBottom > r.frameTop;
        }
        return r;
    }

        /**
         * Eligible windows include overlay types as well as application windows; only the first
         * window after sorting is checked, and if that check fails the result is none rather than
         * the next window.
         */
        public static TopApplication findTopApplication(
            String wmsDump, int displayW, int displayH, String ownPackage,
            OwnerVerifier verifier, OwnerResolver resolver) {
        if (wmsDump == null || wmsDump.isEmpty()
                || wmsDump.length() > 1_048_576 || displayW <= 0 || displayH <= 0) {
            return TopApplication.none();
        }
        ArrayList<WindowRecord> windows = parseWindowRecords(wmsDump);
        ArrayList<WindowRecord> ordered = new ArrayList<>();
        for (WindowRecord window : windows) {
            if (window == null
                    || !(window.applicationType || window.hasOverlayType)
                    || !window.visible
                    || !window.hasSurface || window.exiting || window.displayId != 0
                    || !window.frameValid || window.ownerUid < 0) continue;
            // Mismatched windows get no resolved package but still take part in ordering, so one
            // sorted first makes the result none.
            if (!window.packageMismatch && window.packageName == null) {
                try { window.packageName = resolver.resolvePackage(window.ownerUid); }
                catch (RuntimeException ignored) { window.packageName = null; }
            }
            ordered.add(window);
        }
        // The comparator depends on whether every eligible window has a known layer; sorting an
        // empty list is harmless, so the empty check can follow it.
        ordered.sort(buildLayerComparator(ordered));
        if (ordered.isEmpty()) return TopApplication.none();
        WindowRecord top = ordered.get(0);
        if (top.packageMismatch || top.packageName == null
                || !top.packageName.matches("[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)+")
                || (ownPackage != null && ownPackage.equals(top.packageName))) {
            return TopApplication.none();
        }
        try {
            if (!verifier.verifyOwner(top.ownerUid, top.packageName)) {
                return TopApplication.none();
            }
        } catch (RuntimeException ignored) {
            return TopApplication.none();
        }
        return new TopApplication(top.packageName);
    }

    public static WindowRecordComparator buildLayerComparator(
            ArrayList<WindowRecord> windows) {
        // Any single unknown layer, stored as Integer.MIN_VALUE, makes allLayersKnown false; an
        // empty list leaves it true.
        boolean allLayersKnown = true;
        for (WindowRecord window : windows) {
            if (window.layer == Integer.MIN_VALUE) {
                allLayersKnown = false;
            }
        }
        return new WindowRecordComparator(allLayersKnown);
    }

    private static int mapWindowTypeName(String typeName) {
        // Names may arrive with or without the TYPE_ prefix; after stripping, unknown names return
        // -1.
        if (typeName.startsWith("TYPE_")) {
            typeName = typeName.substring(5);
        }
        switch (typeName) {
            case "ACCESSIBILITY_OVERLAY": return TYPE_ACCESSIBILITY_OVERLAY;
            case "SYSTEM_ALERT": return 2003;
            case "SYSTEM_OVERLAY": return 2006;
            case "SYSTEM_ERROR": return 2010;
            case "APPLICATION_OVERLAY": return 2038;
            case "TOAST": return 2005;
            case "PHONE": return 2002;
            case "SYSTEM_DIALOG": return 2008;
            case "APPLICATION": return 2;
            case "WALLPAPER": return 2013;
            case "INPUT_METHOD": return 2011;
            case "BASE_APPLICATION": return 1;
            case "VOICE_INTERACTION": return 2031;
            case "MAGNIFICATION_OVERLAY": return 2027;
            case "NAVIGATION_BAR": return 2019;
            case "QS_DIALOG": return 2035;
            case "PRESENTATION": return 2037;
            case "INPUT_METHOD_DIALOG": return 2012;
            case "PRIORITY_PHONE": return 2007;
            case "APPLICATION_ATTACHED_DIALOG": return 1003;
            case "KEYGUARD_DIALOG": return 2009;
            case "STATUS_BAR_PANEL": return 2014;
            case "NAVIGATION_BAR_PANEL": return 2024;
            case "BOOT_PROGRESS": return 2021;
            case "SEARCH_BAR": return 2001;
            case "APPLICATION_STARTING": return 3;
            case "SECURE_SYSTEM_OVERLAY": return 2015;
            case "DRAG": return 2016;
            case "DREAM": return 2023;
            case "SCREENSHOT": return 2036;
            case "POINTER": return 2018;
            case "VOLUME_OVERLAY": return 2020;
            case "VOICE_INTERACTION_STARTING": return 2033;
            case "ACCESSIBILITY_MAGNIFICATION_OVERLAY": return 2039;
            case "INPUT_CONSUMER": return 2022;
            case "STATUS_BAR": return 2000;
            case "APPLICATION_MEDIA": return 1001;
            case "APPLICATION_PANEL": return 1000;
            case "DISPLAY_OVERLAY": return 2026;
            case "PRIVATE_PRESENTATION": return 2030;
            case "NOTIFICATION_SHADE": return 2040;
            case "APPLICATION_ABOVE_SUB_PANEL": return 1005;
            case "KEYGUARD": return 2004;
            case "APPLICATION_MEDIA_OVERLAY": return 1004;
            case "APPLICATION_SUB_PANEL": return 1002;
            case "STATUS_BAR_SUB_PANEL": return 2017;
            case "DOCK_DIVIDER": return 2034;
            default: return -1;
        }
    }

    /**
     * Reads the first occurrence of the key and counts only true, 1 or 0x1 (any case) as set;
     * false, 0x0, other numbers or an absent key count as not set. Because \s*[=:] must follow the
     * quoted name, "mHidden" does not match inside "mHiddenRequested=true".
     */
    public static boolean isFlagSet(String text, String fieldName) {
        String value = findFirstGroup(text, Pattern.compile(
                "(?m)\\b" + Pattern.quote(fieldName)
                        + "\\s*[=:]\\s*(true|false|0x[0-9a-f]+|\\d+)",
                Pattern.CASE_INSENSITIVE));
        return "true".equalsIgnoreCase(value)
                || "0x1".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * Returns group 1 of the first match, or null when nothing matches; every pattern passed in
     * must define at least one group.
     */
    public static String findFirstGroup(String text, Pattern pattern) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }
}
