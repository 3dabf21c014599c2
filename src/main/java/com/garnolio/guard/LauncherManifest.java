/*
 * Reads an APK as a ZIP, finds its one AndroidManifest.xml entry, and collects the activities and
 * activity aliases that have a MAIN plus LAUNCHER intent filter, along with the root package name.
 * parseManifest enforces entry-count and size caps, buffers the manifest in memory and hands the
 * bytes to Parser.parse. That method walks the binary XML chunks in file order: the string pool
 * must come first, an optional resource map may follow, and element chunks then push and pop Node
 * objects on a stack. Action and category children set flags on their intent-filter node, and the
 * filter's end chunk decides whether its component is added to the result. Every structural or
 * encoding inconsistency found by the parser throws the IOException built by newParseException.
 */
package com.garnolio.guard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 从 AAPT 生成的二进制 AndroidManifest 中提取启动组件。
 */
public abstract class LauncherManifest {

    /**
     * Immutable outcome: the activity set is copied into a new HashSet and wrapped unmodifiable,
     * so later changes to the caller's set are not seen; activityCount is the size at
     * construction.
     */
    public static final class Result {
        public final String packageName;
        public final Set activities;
        public final int activityCount;

        public Result(String packageName, HashSet activities) {
            this.packageName = packageName;
            this.activities = Collections.unmodifiableSet(new HashSet(activities));
            this.activityCount = activities.size();
        }
    }

    /**
     * One open element on the parser's stack; componentName is set on activity or activity-alias
     * nodes and inherited by their intent-filter children, whose two flags are then set by action
     * and category grandchildren.
     */
    public static final class Node {
        public final String elementName;
        public final String namespaceUri;
        public String componentName;
        public boolean isMainAction;
        public boolean isLauncherCategory;

        public Node(String elementName, String namespaceUri) {
            this.elementName = elementName;
            this.namespaceUri = namespaceUri;
        }
    }

    /**
     * Holds the chunk cursor state for one parse: the string-pool fields must be filled by the
     * pool chunk before readString can work, and the stack, result set and decode budget are
     * mutated as chunks are read.
     */
    public static final class Parser {
        public final byte[] data;
        public final int maxResults;
        public final ArrayDeque nodeStack = new ArrayDeque();
        public final HashSet launcherActivities = new HashSet();
        /**
         * -1 means no pool has been seen; parse uses this to require the pool before any other
         * chunk and to reject a second one.
         */
        public int stringPoolOffset = -1;
        public int stringCount;
        public int stringOffsetTable;
        public int stringsOffset;
        public int stringsEnd;
        public boolean isUtf8;
        /**
         * Start of the resource-id array; index i holds the framework attribute id for string i,
         * and -1 marks that no map chunk was seen.
         */
        public int resourceMapOffset = -1;
        public int resourceIdCount;
        /**
         * Total bytes of string data that all readString calls may decode, 16 MiB; each call
         * subtracts its byte length, so decoding the same string twice is charged twice.
         */
        public int decodeBudget = 16777216;
        public String packageName;
        public boolean rootClosed;

        public Parser(int maxResults, byte[] data) {
            this.data = data;
            this.maxResults = maxResults;
        }

        /**
         * Passes only when [offset, offset + length) lies inside [0, limit]; comparing length
         * against limit - offset avoids int overflow, e.g. offset 10, length 8, limit 16 fails
         * because 8 > 6.
         */
        public static void checkRange(int offset, int length, int limit) throws IOException {
            if (offset < 0 || length < 0 || offset > limit || length > limit - offset) {
                throw newParseException("XML 数据截断或越界");
            }
        }

        /**
         * Unsigned little-endian 16-bit read; the caller must already have range-checked both
         * bytes.
         */
        public final int readShort(int offset) {
            return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
        }

        /**
         * Little-endian 32-bit read; the high half is shifted into the sign bit, so values of
         * 0x80000000 and above come back negative.
         */
        public final int readInt(int offset) {
            return readShort(offset) | (readShort(offset + 2) << 16);
        }

        /**
         * Rejects any value whose top bit is set, which keeps later offset arithmetic within
         * positive int range.
         */
        public final int readNonNegativeInt(int offset) throws IOException {
            int value = readInt(offset);
            if (value < 0) {
                throw newParseException("长度或偏移超出支持范围");
            }
            return value;
        }

        public final Result parse() throws IOException {
            byte[] data = this.data;
            // The file header must be type 0x0003 with an 8-byte header and a total size equal to
            // the buffer length, so trailing or missing bytes fail here.
            checkRange(0, 8, data.length);
            if (readShort(0) != 0x0003
                    || readShort(2) != 8
                    || readNonNegativeInt(4) != data.length) {
                throw newParseException("不是支持的二进制 XML");
            }
            int offset = 8;
            while (offset < data.length) {
                HashSet launcherActivities = this.launcherActivities;
                ArrayDeque nodeStack = this.nodeStack;
                checkRange(offset, 8, data.length);
                int chunkType = readShort(offset);
                int headerSize = readShort(offset + 2);
                int chunkSize = readNonNegativeInt(offset + 4);
                // A chunk must cover at least its header and be 4-byte aligned; a zero chunk size
                // fails the headerSize test, so the loop always advances.
                if (headerSize < 8
                        || chunkSize < headerSize
                        || (chunkSize & 3) != 0) {
                    throw newParseException("XML 块头或长度无效");
                }
                // With the whole chunk proven inside the buffer, later reads are bounded by
                // chunkEnd instead of data.length.
                checkRange(offset, chunkSize, data.length);
                int chunkEnd = offset + chunkSize;
                if (chunkType == 0x0001) {
                    // The pool may appear only once and before the root element, which is when
                    // packageName gets set.
                    if (stringPoolOffset != -1 || packageName != null) {
                        throw newParseException("字符串池位置或数量无效");
                    }
                    if (headerSize != 28) {
                        throw newParseException("字符串池头不受支持");
                    }
                    checkRange(offset, 28, chunkEnd);
                    this.stringCount = readNonNegativeInt(offset + 8);
                    int styleCount = readNonNegativeInt(offset + 12);
                    int flags = readInt(offset + 16);
                    int stringsStart = readNonNegativeInt(offset + 20);
                    int stylesStart = readNonNegativeInt(offset + 24);
                    // Counts are capped at 65,536 and only flag bits 0x1 and 0x100 are accepted;
                    // 0x100 selects UTF-8 encoding.
                    if (this.stringCount > 65_536
                            || styleCount > 65_536
                            || (flags & ~0x101) != 0) {
                        throw newParseException("字符串池数量或标志不受支持");
                    }
                    // String data must start after the header and the 4-byte offset entries for
                    // all strings and styles, computed in long to avoid overflow; e.g. 10 strings
                    // and no styles need stringsStart of at least 28 + 40 = 68.
                    if (stringsStart < headerSize + (long) (this.stringCount + styleCount) * 4L) {
                        throw newParseException("字符串池偏移无效");
                    }
                    int chunkSpan = chunkEnd - offset;
                    // The styles region, when present, must start inside the chunk and no earlier
                    // than the string data, and a nonzero style count requires a styles start.
                    if (stringsStart > chunkSpan
                            || (stylesStart != 0
                                    && (stylesStart < stringsStart || stylesStart > chunkSpan))
                            || (styleCount != 0 && stylesStart == 0)) {
                        throw newParseException("字符串池偏移无效");
                    }
                    stringPoolOffset = offset;
                    stringOffsetTable = offset + headerSize;
                    stringsOffset = offset + stringsStart;
                    // String data ends where the styles begin, or at the chunk end when there are
                    // none.
                    stringsEnd = stylesStart == 0 ? chunkEnd : offset + stylesStart;
                    isUtf8 = (flags & 0x100) != 0;
                    // Each string offset must point inside the string data region and, for UTF-16,
                    // be even; the table reads stay in the chunk because stringsStart was checked
                    // against both the table size and the chunk span.
                    for (int i = 0; i < stringCount; i++) {
                        int relative = readNonNegativeInt(stringOffsetTable + i * 4);
                        if (relative >= stringsEnd - stringsOffset
                                || (!isUtf8 && (relative & 1) != 0)) {
                            throw newParseException("字符串偏移越界");
                        }
                    }
                    // Style offsets must be -1 or 4-aligned positions inside the styles region.
                    for (int i = 0; i < styleCount; i++) {
                        int relative = readInt(stringOffsetTable + (stringCount + i) * 4);
                        if (relative != -1
                                && (relative < 0
                                        || relative >= chunkSpan - stylesStart
                                        || (relative & 3) != 0)) {
                            throw newParseException("样式偏移越界");
                        }
                    }
                } else if (stringPoolOffset == -1) {
                    throw newParseException("缺少字符串池");
                } else if (chunkType == 0x0180) {
                    if (resourceMapOffset != -1
                            || packageName != null
                            || headerSize != 8
                            || (chunkSize - headerSize) / 4 > stringCount) {
                        throw newParseException("资源映射块无效");
                    }
                    resourceMapOffset = offset + headerSize;
                    resourceIdCount = (chunkSize - headerSize) / 4;
                } else if (chunkType >= 0x0100 && chunkType <= 0x0104) {
                    if (headerSize != 16) {
                        throw newParseException("XML 节点头无效");
                    }
                    readString(readInt(offset + 12));
                    if (chunkType == 0x0102) {
                        // The start-element extension is 20 bytes: namespace and name indices,
                        // then attribute start, size and count, plus three more shorts not read
                        // here.
                        int extension = offset + 16;
                        checkRange(extension, 20, chunkEnd);
                        String namespaceUri = readString(readInt(extension));
                        String elementName = readRequiredString(readInt(offset + 20));
                        // Nesting is capped at 64 open elements, and no new element may start
                        // after the root has closed.
                        if (nodeStack.size() >= 64 || rootClosed) {
                            throw newParseException("XML 嵌套过深或具有多个根节点");
                        }
                        int attributeStart = readShort(offset + 24);
                        int attributeSize = readShort(offset + 26);
                        int attributeCount = readShort(offset + 28);
                        // attributeStart is relative to the extension; each 20-byte attribute
                        // holds namespace, name, raw value index and an 8-byte typed value; the
                        // 2048 cap keeps attributeCount * 20 far from overflow.
                        if (attributeStart < 20
                                || attributeSize != 20
                                || attributeCount > 2048) {
                            throw newParseException("属性布局或数量不受支持");
                        }
                        int attributes = extension + attributeStart;
                        checkRange(attributes, attributeCount * attributeSize, chunkEnd);
                        String packageCandidate = null;
                        String nameCandidate = null;
                        for (int i = 0; i < attributeCount; i++) {
                            int attr = attributes + i * attributeSize;
                            String attributeNamespace = readString(readInt(attr));
                            int attributeNameIndex = readInt(attr + 4);
                            String attributeName = readRequiredString(attributeNameIndex);
                            // Attribute names past the end of the resource map get id 0.
                            int resourceId = attributeNameIndex < resourceIdCount
                                    ? readInt(resourceMapOffset + attributeNameIndex * 4)
                                    : 0;
                            boolean isNameAttribute =
                                    ANDROID_NAMESPACE.equals(attributeNamespace)
                                            && "name".equals(attributeName);
                            // The android:name attribute must carry the framework id
                            // android.R.attr.name and that id may appear on no other attribute; a
                            // mismatch in either direction fails.
                            if ((resourceId == android.R.attr.name) != isNameAttribute) {
                                throw newParseException("名称属性与框架资源编号不一致");
                            }
                            int rawIndex = readInt(attr + 8);
                            if (rawIndex != -1 && (rawIndex < 0 || rawIndex >= stringCount)) {
                                throw newParseException("字符串索引越界");
                            }
                            // The typed value must declare an 8-byte size and a zero reserved
                            // byte; the type is at +15 and the data word at +16.
                            if (readShort(attr + 12) != 8 || data[attr + 14] != 0) {
                                throw newParseException("属性值头无效");
                            }
                            int valueType = data[attr + 15] & 0xFF;
                            int valueData = readInt(attr + 16);
                            // Type 3 marks a string value whose data word is a string-pool index.
                            if (valueType == 3
                                    && (valueData < 0 || valueData >= stringCount)) {
                                throw newParseException("字符串索引越界");
                            }
                            // The package attribute is read only on the root element and only
                            // without a namespace, and at most once.
                            if (attributeNamespace == null
                                    && "package".equals(attributeName)
                                    && nodeStack.isEmpty()) {
                                if (packageCandidate != null) {
                                    throw newParseException("重复的包名属性");
                                }
                                packageCandidate =
                                        readStringAttribute(rawIndex, valueType, valueData);
                            }
                            // android:name is captured on any element at most once and is then
                            // used by whichever element rule below matches.
                            if (isNameAttribute) {
                                if (nameCandidate != null) {
                                    throw newParseException("重复的名称属性");
                                }
                                nameCandidate =
                                        readStringAttribute(rawIndex, valueType, valueData);
                            }
                        }
                        Node parent = (Node) nodeStack.peek();
                        Node current = new Node(elementName, namespaceUri);
                        // The root must be an un-namespaced manifest with a package made of
                        // dot-separated identifiers of at most 255 chars; e.g. com.example.app
                        // passes while 1app or com..x fail.
                        if (parent == null) {
                            if (!"manifest".equals(elementName)
                                    || namespaceUri != null
                                    || packageCandidate == null
                                    || packageCandidate.length() > 255
                                    || !packageCandidate.matches(
                                            "[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)*")) {
                                throw newParseException("清单根节点或包名无效");
                            }
                            packageName = packageCandidate;
                        } else {
                            String parentName = parent.elementName;
                            // Only un-namespaced elements under un-namespaced parents can affect
                            // the result.
                            if (namespaceUri == null && parent.namespaceUri == null) {
                                // A component counts only when it sits directly in application at
                                // depth 2, that is under manifest and application.
                                if (("activity".equals(elementName)
                                                || "activity-alias".equals(elementName))
                                        && "application".equals(parentName)
                                        && nodeStack.size() == 2) {
                                    if (nameCandidate == null
                                            || nameCandidate.isEmpty()
                                            || nameCandidate.length() > 1024) {
                                        throw newParseException("桌面组件名称无效");
                                    }
                                    // Relative names are resolved against the package: with
                                    // package com.ex, .Main and Main both become com.ex.Main,
                                    // while names holding a dot elsewhere are kept as written.
                                    if (nameCandidate.startsWith(".")) {
                                        nameCandidate = packageName + nameCandidate;
                                    } else if (nameCandidate.indexOf('.') < 0) {
                                        nameCandidate = packageName + "." + nameCandidate;
                                    }
                                    current.componentName = nameCandidate;
                                } else if ("intent-filter".equals(elementName)
                                        && ("activity".equals(parentName)
                                                || "activity-alias".equals(parentName))) {
                                    // An intent-filter inherits the component name of its activity
                                    // or alias, so filters outside a recognised component keep
                                    // null and are ignored.
                                    current.componentName = parent.componentName;
                                } else if ("intent-filter".equals(parentName)
                                        && parent.componentName != null) {
                                    if ("action".equals(elementName)
                                            && "android.intent.action.MAIN".equals(nameCandidate)) {
                                        parent.isMainAction = true;
                                    }
                                    if ("category".equals(elementName)
                                            && "android.intent.category.LAUNCHER"
                                                    .equals(nameCandidate)) {
                                        parent.isLauncherCategory = true;
                                    }
                                }
                            }
                        }
                        // Every start element is pushed, including ignored ones, so end chunks can
                        // be matched.
                        nodeStack.push(current);
                    } else if (chunkType == 0x0103) {
                        // The end-element extension is 8 bytes: namespace and name indices.
                        int extension = offset + 16;
                        checkRange(extension, 8, chunkEnd);
                        String namespaceUri = readString(readInt(extension));
                        String elementName = readRequiredString(readInt(offset + 20));
                        if (nodeStack.isEmpty()) {
                            throw newParseException("XML 结束节点没有起始节点");
                        }
                        Node current = (Node) nodeStack.pop();
                        // The closing name and namespace must equal those of the popped node, with
                        // null namespaces matching only each other.
                        if (!current.elementName.equals(elementName)
                                || (current.namespaceUri == null
                                        ? namespaceUri != null
                                        : !current.namespaceUri.equals(namespaceUri))) {
                            throw newParseException("XML 节点嵌套不匹配");
                        }
                        // A filter qualifies only with both MAIN and LAUNCHER; the set drops
                        // duplicates, and once it reaches maxResults parse returns at once without
                        // reading the remaining chunks.
                        if ("intent-filter".equals(elementName)) {
                            String componentName = current.componentName;
                            if (componentName != null
                                    && current.isMainAction
                                    && current.isLauncherCategory) {
                                launcherActivities.add(componentName);
                                if (launcherActivities.size() >= maxResults) {
                                    return new Result(packageName, launcherActivities);
                                }
                            }
                        }
                        // Closing the root makes any later start element fail and satisfies the
                        // completeness check after the loop.
                        if (nodeStack.isEmpty()) {
                            rootClosed = true;
                        }
                    } else if (chunkType == 0x0100 || chunkType == 0x0101) {
                        int extension = offset + 16;
                        checkRange(extension, 8, chunkEnd);
                        readString(readInt(extension));
                        readRequiredString(readInt(offset + 20));
                    } else {
                        checkRange(offset + 16, 12, chunkEnd);
                        readShort(offset + 20);
                    }
                } else {
                    throw newParseException("不支持的 XML 块类型");
                }
                offset = chunkEnd;
            }
            // After the last chunk there must be a package, a closed root and an empty stack.
            if (packageName == null || !rootClosed || !nodeStack.isEmpty()) {
                throw newParseException("清单结构不完整");
            }
            return new Result(packageName, launcherActivities);
        }

        /**
         * Accepts only a typed string value, and when a raw value index is present its text must
         * equal the typed string; the typed string is returned.
         */
        public final String readStringAttribute(int rawIndex, int valueType, int valueData)
                throws IOException {
            if (valueType != 0x03) {
                throw newParseException("关键属性不是静态字符串");
            }
            String rawValue = readRequiredString(valueData);
            if (rawIndex != -1 && !rawValue.equals(readRequiredString(rawIndex))) {
                throw newParseException("属性原始值与编译值不一致");
            }
            return rawValue;
        }

        /**
         * -1 marks an absent string, which is an error here, unlike readString.
         */
        public final String readRequiredString(int index) throws IOException {
            if (index == -1) {
                throw newParseException("必需字符串缺失");
            }
            return readString(index);
        }

        /**
         * Looks up a pool string by index, with -1 meaning absent and giving null; each call
         * re-decodes the string and charges the decode budget.
         */
        public final String readString(int index) throws IOException {
            if (index == -1) {
                return null;
            }
            if (index < 0 || index >= stringCount) {
                throw newParseException("字符串索引越界");
            }
            int relative = readNonNegativeInt(stringOffsetTable + index * 4);
            int cursor = stringsOffset + relative;
            int length;
            int units;
            // UTF-8 entries hold two length prefixes, the UTF-16 char count and then the byte
            // count, each 1 byte or, with the high bit set, 15 bits over 2 bytes; e.g. 0x81 0x05
            // gives (1 << 8) | 5 = 261. The bytes must be followed by a 0 terminator.
            if (isUtf8) {
                checkRange(cursor, 1, stringsEnd);
                int first = data[cursor++] & 0xFF;
                length = first;
                if ((first & 0x80) != 0) {
                    checkRange(cursor, 1, stringsEnd);
                    length = ((first & 0x7F) << 8) | (data[cursor++] & 0xFF);
                }
                checkRange(cursor, 1, stringsEnd);
                int second = data[cursor++] & 0xFF;
                units = second;
                if ((second & 0x80) != 0) {
                    checkRange(cursor, 1, stringsEnd);
                    units = ((second & 0x7F) << 8) | (data[cursor++] & 0xFF);
                }
                checkRange(cursor, units + 1, stringsEnd);
                if (data[cursor + units] != 0) {
                    throw newParseException("UTF-8 字符串缺少终止符");
                }
            } else {
                // UTF-16 entries hold a char count in one short or, with bit 15 set, 31 bits over
                // two shorts; e.g. 0x8001 then 0x0000 gives 65,536 and is rejected. The byte count
                // is twice the char count, followed by a 0x0000 terminator.
                checkRange(cursor, 2, stringsEnd);
                length = readShort(cursor);
                cursor += 2;
                if ((length & 0x8000) != 0) {
                    checkRange(cursor, 2, stringsEnd);
                    length = ((length & 0x7FFF) << 16) | readShort(cursor);
                    cursor += 2;
                }
                if (length > 65_535) {
                    throw newParseException("单个字符串过长");
                }
                units = length * 2;
                checkRange(cursor, units + 2, stringsEnd);
                if (readShort(cursor + units) != 0) {
                    throw newParseException("UTF-16 字符串缺少终止符");
                }
            }
            // The string's byte count must fit in the remaining decode budget, which is then
            // reduced before decoding.
            if (length > 65_535 || units > decodeBudget) {
                throw newParseException("字符串解码预算已用尽");
            }
            decodeBudget -= units;
            try {
                // A strict decoder turns malformed or unmappable input into a parse error, and the
                // decoded text must have exactly the declared char count and no NUL character.
                CharsetDecoder decoder =
                        (isUtf8 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16LE).newDecoder();
                String result = decoder
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(data, cursor, units))
                        .toString();
                if (result.length() != length || result.indexOf(0) >= 0) {
                    throw newParseException("字符串长度或内容无效");
                }
                return result;
            } catch (CharacterCodingException e) {
                throw newParseException("字符串编码损坏");
            }
        }
    }

    /**
     * Prefixes every parser message, so callers get a uniform IOException text.
     */
    public static IOException newParseException(String message) {
        return new IOException("无法可靠分析 APK 入口：".concat(message));
    }

    /**
     * 从 APK 的清单中解析提取入口组件列表。
     *
     * @param apkFile APK 文件
     * @param maxResults 最大结果数
     */
    public static Result parseManifest(File apkFile, int maxResults) throws IOException {
        // Out-of-range limits throw IllegalArgumentException rather than the IOException used for
        // bad APK content.
        if (maxResults < 1 || maxResults > 10_000) {
            throw new IllegalArgumentException("入口检查阈值无效");
        }
        try (ZipFile zipFile = new ZipFile(apkFile)) {
            int entries = 0;
            ZipEntry manifest = null;
            // Every entry is enumerated, up to 100,000, so a second entry with the exact root
            // manifest name can be rejected.
            for (Enumeration enumeration = zipFile.entries(); enumeration.hasMoreElements(); ) {
                if (++entries > 100_000) {
                    throw newParseException("ZIP 条目数量超过上限");
                }
                ZipEntry entry = (ZipEntry) enumeration.nextElement();
                if (!"AndroidManifest.xml".equals(entry.getName())) {
                    continue;
                }
                if (manifest != null) {
                    throw newParseException("安装包具有重复清单");
                }
                manifest = entry;
            }
            if (manifest == null || manifest.isDirectory()) {
                throw newParseException("安装包缺少清单");
            }
            // The declared size is checked early; ZipEntry.getSize returns -1 when unknown, which
            // passes, so the streaming check below enforces the real cap.
            if (manifest.getSize() > 8L * 1024L * 1024L) {
                throw newParseException("清单展开大小超过 8 MiB");
            }
            try (InputStream input = zipFile.getInputStream(manifest);
                    ByteArrayOutputStream output = new ByteArrayOutputStream(16384)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // Counts the bytes actually inflated, so a manifest over 8 MiB fails even when
                    // its declared size is absent or wrong.
                    if (read > 8L * 1024L * 1024L - output.size()) {
                        throw newParseException("清单展开大小超过 8 MiB");
                    }
                    output.write(buffer, 0, read);
                }
                return new Parser(maxResults, output.toByteArray()).parse();
            }
        }
    }

    /**
     * Namespace URI that, together with the resource id check, identifies android:name attributes.
     */
    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
}
