/*
 * One class acts as many small adapters: the int kind picks a role and the untyped target holds
 * the object that role works on. Most methods cast target (or their argument) to the one type they
 * need, so each instance must only be called through the methods that match the target it was
 * built with; otherwise a ClassCastException follows. The larger routines read BER
 * tag-length-value elements from a ByteBuffer, parse a downloaded animation as ZIP, GZIP or JSON
 * with an optional cache file, and copy the same bytes to several digests or sinks. They also
 * build plain text from a node tree and delay opening a cascading submenu on hover. Only onCancel,
 * feed and feedBuffer branch on kind at call time; everything else trusts the constructor to have
 * set a fitting target.
 */
package app.lottie;

import hover.AllowOnceCallback;

import text.BufferedSource;
import text.EditTextHelper;

import android.animation.Animator;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.ContentInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.activity.h_2;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.emoji2.text.v_2;
import androidx.fragment.app.d0_2;
import androidx.fragment.app.g0_2;
import androidx.fragment.app.r0_2;
import androidx.profileinstaller.ProfileInstallReceiver;

import profile.ProfileCallback;

import com.garnolio.guard.BlurEffects;

import recycler.CandidateClickListener;
import recycler.ChildLayout;
import recycler.FilterConsumer;

import menu.CascadingPopup;
import menu.ContextRunnable;
import menu.MenuCallback;
import menu.MenuInfo;
import menu.ToneStopper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import widget.ClearTargetAction;
import widget.MenuItemClickListener;

import content.ContentBuilder;
import content.ContentPayload;

import tasks.WmsRecheckTask;

import shortcut.AdbShortcutCallback;
import shortcut.CustomizeClickListener;

import nodes.CDataItem;
import nodes.CodedRunnable;
import nodes.ElementItem;
import nodes.TextItem;

import options.Counter;
import options.Options;

import visitor.TreeVisitor;

import accessibility.NodeInfo;
import accessibility.NodeProvider;
import ber.BerElement;
import ber.BerFormatException;
import checks.Preconditions;
import composition.CompositionParser;
import composition.ParseResult;
import function.Mapper;
import network.FetchCallback;
import shapes.TrimPath;
import sink.ByteSink;
import source.Source;
import strings.TextUtil;
import utils.Logs;
import utils.PathUtils;

public class TaggedDelegate implements CancelListener, ActivityResultCallback, ProfileCallback, CandidateClickListener,
        ClearTargetAction, MenuCallback, MenuItemClickListener, ContentBuilder, ByteSink, Mapper, TreeVisitor {
    /**
     * Set once per instance: it chooses the constructor's setup and the branch taken in onCancel,
     * feed and feedBuffer.
     */
    public final int kind;
    /**
     * Untyped on purpose; each method casts it to the type its role needs, so it must match the
     * kind it was created with.
     */
    public Object target;

    public TaggedDelegate(int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
    }

    /**
     * Only kinds 17, 20 and 21 create their own target here; any other kind leaves target null
     * until a caller assigns it.
     */
    public TaggedDelegate(int kind) {
        this.kind = kind;
        switch (kind) {
            case 17:
                target = new HashSet<>();
                return;
            case 20:
                // The provider is given this delegate at construction, so it exists only after
                // kind is set.
                target = new NodeProvider(this);
                return;
            case 21:
                target = new ArrayList<>();
                return;
            default:
                return;
        }
    }

    /**
     * Kind 29 keeps a helper wrapped around the given EditText rather than the view itself.
     */
    public TaggedDelegate(EditText editText) {
        this.kind = 29;
        target = new EditTextHelper(editText);
    }

    /**
     * Kind 27 checks for null before storing, so a null emoji argument fails here and not at first
     * use.
     */
    public TaggedDelegate(v_2 emoji) {
        this.kind = 27;
        Preconditions.checkNotNull(emoji);
        this.target = emoji;
    }

    /**
     * Kind 0 keeps the factory that parseComposition uses for its temp and cache files.
     */
    public TaggedDelegate(DeliveryThreadFactory deliveryThreadFactory, FetchCallback fetchCallback) {
        this.kind = 0;
        this.target = deliveryThreadFactory;
    }

    /**
     * Gives back the buffered text only when target is a BufferedSource with at least one
     * character; any other source, or an empty buffer, gives null.
     */
    public StringBuilder getTextBuffer() {
        Source source = (Source) target;
        if (source instanceof BufferedSource) {
            StringBuilder textBuffer = ((BufferedSource) source).state.text;
            if (textBuffer.length() != 0) {
                return textBuffer;
            }
        }
        return null;
    }
    
    /**
     * Kind 16 holds a content builder that setContentUri, setExtras, setFlags and build all cast
     * back to ContentInfo.Builder.
     */
    public TaggedDelegate(ClipData clipData, int source) {
        this.kind = 16;
        this.target = BlurEffects.newBuilder(clipData, source);
    }

    /**
     * Either moves the position forward by count or throws and leaves it as it was; with 3 bytes
     * remaining and count 5 it throws.
     */
    public void skipBytes(int count) throws BerFormatException {
        ByteBuffer byteBuffer = (ByteBuffer) target;
        if (byteBuffer.remaining() < count) {
            throw new BerFormatException("Truncated contents. Need: " + count + " bytes, available: " + byteBuffer.remaining());
        }
        byteBuffer.position(byteBuffer.position() + count);
    }

    /**
     * Kind 10 serves readTlv and skipBytes; a null buffer is rejected at once instead of on first
     * read.
     */
    public TaggedDelegate(ByteBuffer byteBuffer) {
        this.kind = 10;
        if (byteBuffer == null) {
            throw new NullPointerException("buf == null");
        }
        this.target = byteBuffer;
    }

    // Reads one BER element (identifier, length, contents) and moves the buffer past it
    public BerElement readTlv() throws BerFormatException {
        ByteBuffer byteBuffer = (ByteBuffer) target;
        // The element's start; contentsOffset is measured from here, and the whole element is
        // later sliced from here.
        int position = byteBuffer.position();
        // An empty buffer returns null instead of throwing, so callers can loop until null to read
        // every element.
        if (!byteBuffer.hasRemaining()) {
            return null;
        }
        byte identifier = byteBuffer.get();
        // The low five bits hold the tag number; the value 31 means the number follows in extra
        // bytes. Identifier 0x30 gives tag 16 with the constructed bit set.
        int tagNumber = identifier & 31;
        if (tagNumber == 31) {
            // High tag number form: base-128 digits, high bit set on all but the last
            tagNumber = 0;
            byte digit;
            do {
                if (!byteBuffer.hasRemaining()) {
                    throw new BerFormatException("Truncated tag number");
                }
                digit = byteBuffer.get();
                // Checked before the shift: anything above 2^24-1 shifted left by 7 would overflow
                // int. Bytes 0x81 0x00 give 1, then (1<<7)|0 = 128.
                if (tagNumber > 16777215) {
                    throw new BerFormatException("Tag number too large");
                }
                tagNumber = (tagNumber << 7) | (digit & Byte.MAX_VALUE);
            } while ((digit & 128) != 0);
        }
        // Bit 0x20 marks a constructed element; it decides how indefinite-length contents are
        // scanned below.
        boolean constructed = (identifier & 32) != 0;
        if (!byteBuffer.hasRemaining()) {
            throw new BerFormatException("Missing length");
        }
        byte lengthByte = byteBuffer.get();
        int firstLengthByte = lengthByte & 255;
        int contentsLength;
        int contentsOffset;
        // Short form: with the high bit clear, the byte itself is the length, so 0x05 means five
        // content bytes.
        if ((lengthByte & 128) == 0) {
            contentsLength = lengthByte & Byte.MAX_VALUE;
            contentsOffset = byteBuffer.position() - position;
            skipBytes(contentsLength);
        } else if (firstLengthByte != 128) {
            int lengthByteCount = lengthByte & Byte.MAX_VALUE;
            if (lengthByteCount > 4) {
                throw new BerFormatException(h_2.h("Length too large: ", lengthByteCount, " bytes"));
            }
            contentsLength = 0;
            for (int i = 0; i < lengthByteCount; i++) {
                if (!byteBuffer.hasRemaining()) {
                    throw new BerFormatException("Truncated length");
                }
                byte next = byteBuffer.get();
                // 8388607 is 2^23-1; checking before the 8-bit shift keeps the length from
                // overflowing int.
                if (contentsLength > 8388607) {
                    throw new BerFormatException("Length too large");
                }
                contentsLength = (contentsLength << 8) | (next & 255);
            }
            contentsOffset = byteBuffer.position() - position;
            skipBytes(contentsLength);
        } else {
            contentsOffset = byteBuffer.position() - position;
            if (constructed) {
                // Indefinite length: nested elements up to an end-of-contents marker (two zero bytes)
                int contentsStart = byteBuffer.position();
                while (true) {
                    if (!byteBuffer.hasRemaining()) {
                        throw new BerFormatException("Truncated indefinite-length contents: " + (byteBuffer.position() - contentsStart) + " bytes read");
                    }
                    // getShort with an absolute index reads ahead without moving the position; two
                    // zero bytes read as 0. The length stops before that marker, and the marker is
                    // then skipped.
                    if ((byteBuffer.remaining() > 1) && byteBuffer.getShort(byteBuffer.position()) == 0) {
                        contentsLength = byteBuffer.position() - contentsStart;
                        byteBuffer.position(byteBuffer.position() + 2);
                        break;
                    } else {
                        // Each nested element is consumed by recursion, so nested
                        // indefinite-length elements are handled the same way.
                        readTlv();
                    }
                }
            } else {
                // Indefinite length, primitive: raw bytes up to the first pair of zero bytes
                int bytesRead = 0;
                boolean previousZero = false;
                while (true) {
                    if (!byteBuffer.hasRemaining()) {
                        throw new BerFormatException(h_2.h("Truncated indefinite-length contents: ", bytesRead, " bytes read"));
                    }
                    byte next = byteBuffer.get();
                    int count = bytesRead + 1;
                    // The counter turning negative means int overflow on a huge run of contents.
                    if (count < 0) {
                        throw new BerFormatException("Indefinite-length contents too long");
                    }
                    if (next == 0) {
                        if (previousZero) {
                            // bytesRead counts the bytes before this second zero, the first zero
                            // among them. For AA 00 00 it is 2, so the length is 1 and covers only
                            // AA.
                            contentsLength = bytesRead - 1;
                            break;
                        }
                        previousZero = true;
                    } else {
                        previousZero = false;
                    }
                    bytesRead = count;
                }
            }
        }
        // The buffer's bounds are narrowed to just this element to take a slice, then the old
        // limit comes back and the position is left at the element's end.
        int end = byteBuffer.position();
        byteBuffer.position(position);
        int limit = byteBuffer.limit();
        byteBuffer.limit(end);
        ByteBuffer slice = byteBuffer.slice();
        byteBuffer.position(byteBuffer.limit());
        byteBuffer.limit(limit);
        // The contents slice is cut from the element slice using the offset and length found
        // above.
        slice.position(contentsOffset);
        slice.limit(contentsOffset + contentsLength);
        ByteBuffer contents = slice.slice();
        // clear resets the element slice to show the full encoding from identifier to end; the
        // contents slice already made keeps its own bounds.
        slice.clear();
        // The top two identifier bits give the BER class, so 0xA0 gives class 2
        // (context-specific).
        return new BerElement(slice, contents, (identifier & 255) >> 6, tagNumber);
    }

    public boolean onActionPerformed(int id, int action, Bundle bundle) {
        return false;
    }

    /**
     * Goes through the list from last to first, skipping null or hidden entries. Start and end
     * percentages become fractions and the offset in degrees becomes a fraction of a turn: 25, 75,
     * 90 give 0.25, 0.75, 0.25.
     */
    public void applyTransforms(Path path) {
        ArrayList arrayList = (ArrayList) target;
        for (int size = arrayList.size() - 1; size >= 0; size--) {
            TrimPath trimPath = (TrimPath) arrayList.get(size);
            Matrix matrix = PathUtils.tempMatrix;
            if (trimPath != null && !trimPath.hidden) {
                PathUtils.applyTrim(path, trimPath.start.getValue() / 100.0f, trimPath.end.getValue() / 100.0f, trimPath.offset.getValue() / 360.0f);
            }
        }
    }

    @Override
    public void onActivityResult(Object obj) {
        // The argument maps each requested permission to whether it was granted.
        Map map = (Map) obj;
        g0_2 manager = (g0_2) target;
        String[] permissions = (String[]) map.keySet().toArray(new String[0]);
        ArrayList arrayList = new ArrayList(map.values());
        int[] grantResults = new int[arrayList.size()];
        for (int i = 0; i < arrayList.size(); i++) {
            // Granted maps to 0 and denied to -1, the PackageManager values for granted and
            // denied.
            grantResults[i] = ((Boolean) arrayList.get(i)).booleanValue() ? 0 : -1;
        }
        // Takes the oldest pending request from the manager's queue; if none is queued it logs a
        // warning and stops.
        d0_2 info = (d0_2) manager.w.pollFirst();
        if (info == null) {
            Log.w("FragmentManager", "No permissions were requested for " + this);
            return;
        }
        String str = info.b;
        // The request's key b is looked up again; if no fragment is found the result is only
        // logged.
        if (manager.c.i(str) == null) {
            Log.w("FragmentManager", "Permission request result delivered for unknown Fragment " + str);
        }
    }

    @Override
    public void onCancel() {
        // Kind 2 ends the animator; any other kind treats target as r0_2 and calls a().
        switch (kind) {
            case 2:
                ((Animator) target).end();
                break;
            default:
                ((r0_2) target).a();
                break;
        }
    }

    public NodeInfo getViewHolder(int i) {
        return null;
    }

    public NodeInfo findViewHolder(int i) {
        return null;
    }

    public ParseResult parseComposition(Context context, String url, InputStream inputStream, String contentType, String cacheKey) throws IOException {
        DeliveryThreadFactory deliveryThreadFactory = (DeliveryThreadFactory) target;
        // A missing content type counts as JSON, so an unlabelled response falls through to the
        // last branch unless the URL says otherwise.
        if (contentType == null) {
            contentType = "application/json";
        }
        ParseResult result;
        ContentFormat format;
        // The query string is cut off before testing the extension, so a URL ending in
        // anim.lottie?v=1 is still read as ZIP, even when the content type is text/plain.
        if (contentType.contains("application/zip") || contentType.contains("application/x-zip") || contentType.contains("application/x-zip-compressed") || url.split("\\?")[0].endsWith(".lottie")) {
            Logs.trace();
            format = ContentFormat.ZIP;
            if (cacheKey != null) {
                // Only whether cacheKey is null matters here: if it is set, the stream is first
                // written to a temp file by the factory and parsed from that file, with the URL
                // passed on to the parser.
                File file = deliveryThreadFactory.writeTempFile(url, inputStream, format);
                result = CompositionParser.parseZip(context, new ZipInputStream(new FileInputStream(file)), url);
            } else {
                result = CompositionParser.parseZip(context, new ZipInputStream(inputStream), null);
            }
        } else if (contentType.contains("application/gzip") || contentType.contains("application/x-gzip") || url.split("\\?")[0].endsWith(".tgs")) {
            Logs.trace();
            format = ContentFormat.GZIP;
            if (cacheKey != null) {
                File file = deliveryThreadFactory.writeTempFile(url, inputStream, format);
                result = CompositionParser.parseJson(new GZIPInputStream(new FileInputStream(file)), url);
            } else {
                result = CompositionParser.parseJson(new GZIPInputStream(inputStream), null);
            }
        } else {
            Logs.trace();
            format = ContentFormat.JSON;
            if (cacheKey != null) {
                File file = deliveryThreadFactory.writeTempFile(url, inputStream, format);
                result = CompositionParser.parseJson(new FileInputStream(file.getAbsolutePath()), url);
            } else {
                result = CompositionParser.parseJson(inputStream, null);
            }
        }

        // The temp file is renamed to its final cache name only after a parse that produced a
        // value; a failed parse leaves the temp file in place.
        if (cacheKey != null && result.value != null) {
            String fileName = DeliveryThreadFactory.cacheFileName(url, format, true);
            File file = new File(deliveryThreadFactory.cacheDir(), fileName);
            // Removing ".temp" from the absolute path gives the final cache path; a failed rename
            // is only logged, and the parsed result is still returned.
            String replace = file.getAbsolutePath().replace(".temp", "");
            File file2 = new File(replace);
            boolean renameTo = file.renameTo(file2);
            file2.toString();
            Logs.trace();

            if (!renameTo) {
                Logs.warning("Unable to rename cache file " + file.getAbsolutePath() + " to " + file2.getAbsolutePath() + ".");
            }
        }
        return result;
    }

    @Override
    public void feed(byte[] bytes, int offset, int length) throws IOException {
        // Kind 18 holds an array of MessageDigest; every other kind holds an array of ByteSink,
        // and each element gets the same bytes in array order.
        switch (kind) {
            case 18:
                for (MessageDigest messageDigest : (MessageDigest[]) target) {
                    messageDigest.update(bytes, 0, length);
                }
                break;
            default:
                for (ByteSink sink : (ByteSink[]) target) {
                    sink.feed(bytes, 0, length);
                }
                break;
        }
    }

    @Override
    public void feedBuffer(ByteBuffer byteBuffer) throws IOException {
        switch (kind) {
            case 18:
                // A digest update reads the buffer to its limit, so the start position is restored
                // before each digest. With position 4 and limit 10, every digest sees bytes 4 to
                // 9.
                int position = byteBuffer.position();
                for (MessageDigest messageDigest : (MessageDigest[]) target) {
                    byteBuffer.position(position);
                    messageDigest.update(byteBuffer);
                }
                break;
            default:
                ByteSink[] sinks = (ByteSink[]) target;
                int position2 = byteBuffer.position();
                // Each sink after the first starts again from the saved position; the buffer ends
                // wherever the last sink left it.
                for (int i = 0; i < sinks.length; i++) {
                    if (i > 0) {
                        byteBuffer.position(position2);
                    }
                    sinks[i].feedBuffer(byteBuffer);
                }
                break;
        }
    }

    @Override
    public void appendText(CodedRunnable codedRunnable, int depth) {
        // Builds plain text in the StringBuilder target while a tree is walked; this method runs
        // on entering a node.
        StringBuilder sb = (StringBuilder) target;
        if (codedRunnable instanceof TextItem) {
            TextItem textItem = (TextItem) codedRunnable;
            String text = textItem.getText();
            boolean preserve = ElementItem.preservesWhitespace(textItem.parent);
            boolean isCData = textItem instanceof CDataItem;
            // Text under a whitespace-preserving parent, and CDATA, are copied as they are; other
            // text has its whitespace collapsed, taking into account whether the buffer already
            // ends in a space.
            if (preserve || isCData) {
                sb.append(text);
                return;
            } else {
                TextUtil.appendNormalizedWhitespace(sb, text, TextItem.endsWithSpace(sb));
                return;
            }
        }
        if (codedRunnable instanceof ElementItem) {
            ElementItem element = (ElementItem) codedRunnable;
            // A block element or br adds one space only when some text has been written and it
            // does not already end in a space, so words on both sides stay apart without double
            // spaces.
            if (sb.length() <= 0 || !(element.tag.block || element.isNamed("br")) || TextItem.endsWithSpace(sb)) {
                return;
            }
            sb.append(' ');
        }
    }

    @Override
    public void appendSpaceIfNeeded(CodedRunnable codedRunnable, int depth) {
        // Runs on leaving a node: after a block element it adds a space if the next sibling is
        // text or a non-block element and the buffer has no trailing space; a null sibling adds
        // nothing.
        StringBuilder sb = (StringBuilder) this.target;
        if (codedRunnable instanceof ElementItem) {
            ElementItem element = (ElementItem) codedRunnable;
            CodedRunnable next = codedRunnable.nextSibling();
            if (!element.tag.block || (!(next instanceof TextItem) && !((next instanceof ElementItem) && !((ElementItem) next).tag.formatAsBlock)) || TextItem.endsWithSpace(sb)) {
                return;
            }
            sb.append(' ');
        }
    }

    @Override
    public int getItemCount() {
        return ((ChildLayout) target).getPaddingLeft();
    }

    @Override
    public int getRemainingSpace() {
        // Right bound of the usable area: a width of 400 with right padding 16 gives 384.
        ChildLayout layout = (ChildLayout) target;
        return layout.width - layout.getPaddingRight();
    }

    @Override
    public int getViewLeftOffset(View view) {
        // The left edge pushed outward by the decoration inset and the left margin: left 50, inset
        // 4, margin 8 gives 38.
        return view.getLeft() - ((FilterConsumer) view.getLayoutParams()).decorInsets.left - ((ViewGroup.MarginLayoutParams) ((FilterConsumer) view.getLayoutParams())).leftMargin;
    }

    @Override
    public int getViewRightOffset(View view) {
        // Mirrors the left case: the right edge plus the decoration inset and the right margin.
        return view.getRight() + ((FilterConsumer) view.getLayoutParams()).decorInsets.right + ((ViewGroup.MarginLayoutParams) ((FilterConsumer) view.getLayoutParams())).rightMargin;
    }

    @Override
    public View getChildView(int index) {
        return ((ChildLayout) target).getChildAt(index);
    }

    @Override
    public void setContentUri(Uri uri) {
        // This and the next two setters only work for kind 16, whose target is the content
        // builder.
        BlurEffects.setLinkUri((ContentInfo.Builder) target, uri);
    }

    @Override
    public void setExtras(Bundle bundle) {
        BlurEffects.setExtras((ContentInfo.Builder) target, bundle);
    }

    @Override
    public void setFlags(int flags) {
        BlurEffects.setFlags((ContentInfo.Builder) target, flags);
    }

    public TaggedDelegate(Options options) {
        // Kind 26 starts a counter at zero.
        this.kind = 26;
        this.target = new Counter(0);
    }

    @Override
    public ContentPayload build() {
        // Builds the ContentInfo and wraps it, so further setter calls do not change the payload
        // returned here.
        return new ContentPayload(new DeliveryThreadFactory(((ContentInfo.Builder) this.target).build()));
    }

    public void commitPendingTransactions() {
        ((androidx.fragment.app.u_2) this.target).i.I();
    }

    @Override
    public void dismissPopup(ContextRunnable contextRunnable) {
        // The popup is dismissed only when the menu view has a factory; a null v means there is
        // nothing to do.
        DeliveryThreadFactory deliveryThreadFactory = ((ActionMenuView) this.target).v;
        if (deliveryThreadFactory != null) {
            deliveryThreadFactory.dismissPopup(contextRunnable);
        }
    }

    @Override
    public boolean dispatchMenuItem(ContextRunnable contextRunnable, MenuItem menuItem) {
        MenuItemClickListener listener = ((ActionMenuView) this.target).A;
        if (listener == null) {
            return false;
        }
        Iterator it = ((CopyOnWriteArrayList) ((Toolbar) ((TaggedDelegate) listener).target).H.d).iterator();
        if (it.hasNext()) {
            throw h_2.e(it);
        }
        return false;
    }

    // Opens the hovered item's submenu after a short delay
    @Override
    public void scheduleNextItem(ContextRunnable contextRunnable, ToneStopper toneStopper) {
        CascadingPopup popup = (CascadingPopup) target;
        Handler handler = popup.handler;
        MenuInfo nextInfo = null;
        // Passing null removes every pending callback, so only the most recently hovered item can
        // open a submenu.
        handler.removeCallbacksAndMessages(null);
        ArrayList arrayList = popup.showingMenus;
        int size = arrayList.size();
        int i = 0;
        // Linear search for the hovered menu among the menus on screen; if it is not found nothing
        // is scheduled, though earlier callbacks were already cleared.
        while (true) {
            if (i >= size) {
                i = -1;
                break;
            }
            if (contextRunnable == ((MenuInfo) arrayList.get(i)).menu) {
                break;
            }
            i++;
        }
        if (i == -1) {
            return;
        }
        // The menu shown after the hovered one, or null when it is the last; with two menus,
        // hovering index 0 picks index 1.
        int i2 = i + 1;
        if (i2 < arrayList.size()) {
            nextInfo = (MenuInfo) arrayList.get(i2);
        }
        AllowOnceCallback allowOnceCallback = new AllowOnceCallback(this, nextInfo, toneStopper, contextRunnable);
        // The 200 ms delay uses the uptime clock, and the menu is the token so that
        // cancelPendingMessages can remove just this menu's callback.
        long uptimeMillis = SystemClock.uptimeMillis() + 200;
        Handler handler2 = popup.handler;
        handler2.postAtTime(allowOnceCallback, contextRunnable, uptimeMillis);
    }

    @Override
    public void cancelPendingMessages(ContextRunnable contextRunnable, MenuItem menuItem) {
        ((CascadingPopup) this.target).handler.removeCallbacksAndMessages(contextRunnable);
    }

    @Override
    public void onRequestPermissionsResult(int resultCode, Object data) {
        String str = "";
        // Codes with no case here, such as 0 or 9, are logged with an empty message.
        switch (resultCode) {
            case 1:
                str = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                str = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                str = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                str = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                str = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                str = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
        }

        // Codes 6, 7 and 8 are logged as errors with data cast to Throwable, so callers must pass
        // a Throwable or null for them.
        if (resultCode == 6 || resultCode == 7 || resultCode == 8) {
            Log.e("ProfileInstaller", str, (Throwable) data);
        } else {
            Log.d("ProfileInstaller", str);
        }
        ((ProfileInstallReceiver) this.target).setResultCode(resultCode);
    }

    @Override
    public Object apply(Object obj) {
        WmsRecheckTask wmsRecheckTask = (WmsRecheckTask) obj;
        // Each task's first and second values become a click listener tied to the shortcut
        // callback held in target.
        return new CustomizeClickListener((AdbShortcutCallback) target, wmsRecheckTask.first, wmsRecheckTask.second);
    }

    @Override
    public void onProfileCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }
}
