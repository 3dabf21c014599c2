/*
 * Renders Markdown announcements into a TextView using Markwon with strikethrough, tables, code
 * spans for raw HTML code/pre tags, and images fetched over https on a two-thread pool. The
 * constructor derives the colours from the dark-mode flag and an optional stored accent, then
 * builds the Markwon instance and sets the view's link handling. renderText normalises and
 * truncates the input, parses it, passes the tree to PromptRichText$1, and renders it into the
 * view. Image downloads register each open connection in a shared set so that close() can
 * disconnect them, and every step of a download polls the volatile closed flag that close() sets
 * first.
 */
package com.garnolio.guard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.TypefaceSpan;
import android.widget.TextView;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin;
import io.noties.markwon.ext.tables.TablePlugin;
import io.noties.markwon.ext.tables.TableTheme;
import io.noties.markwon.html.HtmlPlugin;
import io.noties.markwon.html.HtmlTag;
import io.noties.markwon.html.tag.SimpleTagHandler;
import io.noties.markwon.image.AsyncDrawableScheduler;
import io.noties.markwon.image.ImageItem;
import io.noties.markwon.image.ImagesPlugin;
import io.noties.markwon.image.SchemeHandler;

import org.commonmark.node.Document;
import org.commonmark.node.Node;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class AnnouncementRenderer implements AutoCloseable {
  public final TextView textView;
  public final Markwon renderer;
  /**
   * Two threads bound how many images download at once; the same pool is given to ImagesPlugin and
   * shut down by close().
   */
  public final ExecutorService executor = Executors.newFixedThreadPool(2);
  /**
   * A concurrent set is needed because pool threads add and remove connections while close()
   * iterates on the caller's thread.
   */
  public final ConcurrentHashMap.KeySetView<HttpURLConnection,Boolean> connections =
      ConcurrentHashMap.newKeySet();
  /**
   * Volatile so that pool threads in downloadImage see a close() from another thread at their next
   * check.
   */
  public volatile boolean closed;

  public AnnouncementRenderer(TextView textView, boolean darkMode) {
    this.textView = textView;
    Context context = textView.getContext();
    // A stored "accent" value overrides the mode's default; without one, dark mode gets the
    // lighter blue.
    int accent = context.getSharedPreferences("ui", Context.MODE_PRIVATE).getInt(
        "accent", darkMode ? 0xFF8EB9FF : 0xFF2459A6);
    int textColor = darkMode ? 0xFF242424 : 0xFFFFFFFF;
    int codeBackground = darkMode ? 0xFF30343A : 0xFFF0F3F7;
    float density = context.getResources().getDisplayMetrics().density;
    // With a density of 2.0, cell padding is 8 px and the border is 2 px. Border and header row
    // take the accent; Markwon's table theme has no header text colour, so textColor is unused.
    TableTheme table = new TableTheme.Builder().tableCellPadding(Math.round(4f * density))
        .tableBorderWidth(Math.round(1f * density)).tableBorderColor(accent)
        .tableHeaderRowBackgroundColor(accent).build();
    // Spans from this handler give code and pre elements written as raw HTML the same monospace
    // face and background colour that the theme gives Markdown code.
    SimpleTagHandler rainbowTheme = new SimpleTagHandler() {
      @Override public final Collection<String> supportedTags() {
        return Arrays.asList(new String[] {"code", "pre"});
      }
      @Override public final Object getSpans(MarkwonConfiguration configuration,
          RenderProps props, HtmlTag tag) {
        return new Object[] {
            new TypefaceSpan("monospace"),
            new BackgroundColorSpan(codeBackground)
        };
      }
    };
    // One handler instance serves both tags.
    HtmlPlugin ext = HtmlPlugin.create().addHandler(rainbowTheme);
    // Image loading runs on the shared executor, and https destinations are fetched by
    // HttpsImageHandler.
    ImagesPlugin imagesPlugin = ImagesPlugin.create().executorService(executor)
        .addSchemeHandler(new HttpsImageHandler());
    // Markwon.builder adds the core plugin and the density-based theme defaults.
    renderer = Markwon.builder(context)
        .usePlugin(StrikethroughPlugin.create())
        .usePlugin(TablePlugin.create(table))
        .usePlugin(ext)
        .usePlugin(imagesPlugin)
        .usePlugin(new AbstractMarkwonPlugin() {
      @Override public final void configureConfiguration(MarkwonConfiguration.Builder configuration) {
        // Links open through the safe-URL check.
        configuration.linkResolver(new ScanActions(0));
      }
      @Override public final void configureTheme(MarkwonTheme.Builder builder) {
        builder.linkColor(accent);
        builder.codeBackgroundColor(codeBackground);
        builder.codeBlockBackgroundColor(codeBackground);
        builder.thematicBreakColor(darkMode ? 0xFFE5E9F0 : 0xFF293441);
        builder.blockQuoteColor(accent);
      }
    }).build();

    textView.setLinkTextColor(accent);
    textView.setMovementMethod(LinkMovementMethod.getInstance());
  }

  /**
   * Ends in setParsedMarkdown, which sets the view's text, so it must run on the thread that owns
   * textView; after close() it returns without touching the view.
   */
  public final void renderText(String markdown) {
    if (!closed) {
      String text;
      // Null input renders as an empty view rather than failing.
      if (markdown == null) {
        text = "";
      } else {
        // CRLF is replaced first so "a\r\nb" becomes "a\nb" and not "a\n\nb"; any lone CR left is
        // then turned into LF.
        text = markdown.replace("\r\n", "\n").replace('\r', '\n');
      }
      // The 65536-character cap applies after normalisation, and a cut that lands inside a table
      // or list simply parses as whatever remains.
      if (text.length() > 65536) {
        text = text.substring(0, 65536);
      }
      // Markwon parses and runs the post-processors; the sanitizing visitor runs last, before
      // rendering and setText.
      Node document = renderer.parse(text);
      new PromptRichText$1().visit((Document) document);
      renderer.setParsedMarkdown(textView, renderer.render(document));
    }
  }

  /**
   * The flag is set first so in-flight downloads stop at their next check, unschedule stops
   * drawable loading for the view, shutdownNow interrupts the workers, and disconnect aborts
   * requests blocked in connect or read.
   */
  @Override public final void close() {
    closed = true;
    AsyncDrawableScheduler.unschedule(textView);
    executor.shutdownNow();
    for (HttpURLConnection connection : connections) {
      connection.disconnect();
    }
    connections.clear();
  }

  /**
   * Runs on executor threads; IOExceptions are wrapped in IllegalStateException because handle
   * declares no checked exceptions.
   */
  public final class HttpsImageHandler extends SchemeHandler {
    @Override public final ImageItem handle(String destination, Uri uri) {
      try {
        byte[] bytes = downloadImage(AnnouncementRenderer.this, destination);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This first pass reads only the dimensions and allocates no pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // Data the decoder cannot read leaves the dimensions non-positive, so it is rejected
        // before any full decode.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
          throw new IOException("图片格式不支持");
        }
        // Halve the decoded size until it fits the pixel and edge limits.
        bounds.inSampleSize = 1;
        // For a 4000x3000 image, size 1 fails the 2048 edge limit, size 2 gives 2000x1500 =
        // 3,000,000 pixels, and size 4 gives 1000x750 = 750,000, which fits; the long cast keeps
        // the product from overflowing int.
        while ((long) (bounds.outWidth / bounds.inSampleSize)
            * (bounds.outHeight / bounds.inSampleSize) > 2_000_000L
            || bounds.outWidth / bounds.inSampleSize > 2048
            || bounds.outHeight / bounds.inSampleSize > 2048) {
          bounds.inSampleSize *= 2;
        }
        // Checked again here so a closed renderer skips the costly full decode.
        if (closed || Thread.currentThread().isInterrupted()) {
          throw new IOException("公告已关闭");
        }
        bounds.inJustDecodeBounds = false;
        // The same options object is reused, so the computed inSampleSize applies to this decode.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bitmap == null) throw new IOException("图片读取失败");
        BitmapDrawable drawable = new BitmapDrawable(textView.getResources(), bitmap);
        return ImageItem.withResult(drawable);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override public final Collection<String> supportedSchemes() {
      return Collections.singleton("https");
    }
  }

  /**
   * Static, with the owner passed in for its flag and connection set; the loop runs at most four
   * times, so the first request plus three redirects, and a fourth redirect falls through to the
   * final throw.
   */
  public static byte[] downloadImage(AnnouncementRenderer owner, String destination)
      throws IOException {
    URL url = new URL(destination);
    for (int redirect = 0; redirect <= 3; redirect++) {
      if (owner.closed || Thread.currentThread().isInterrupted()) {
        throw new IOException("公告已关闭");
      }
      // Every hop, including each redirect target, goes through the same isSafeUrl call as the
      // first URL.
      if (!PromptRichText.isSafeUrl(url.toExternalForm(), true)) {
        throw new IOException("图片地址不安全");
      }
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      // Redirects are followed by hand so that each target passes the check above.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(6_000);
      connection.setReadTimeout(6_000);
      connection.setRequestProperty("Accept", "image/png,image/jpeg,image/webp,image/gif");
      // Registered before getResponseCode so close() can disconnect a request that is still
      // connecting or reading.
      owner.connections.add(connection);
      try {
        // This re-check covers a close() that iterated the set just before this connection was
        // added.
        if (owner.closed) throw new IOException("公告已关闭");
        int code = connection.getResponseCode();
        if (code == HttpURLConnection.HTTP_MOVED_PERM ||
            code == HttpURLConnection.HTTP_MOVED_TEMP ||
            code == HttpURLConnection.HTTP_SEE_OTHER ||
            code == 307 || code == 308) {
          String location = connection.getHeaderField("Location");
          if (location == null) throw new IOException("图片重定向缺少地址");
          // A relative Location is resolved against the current URL, so "/b.png" keeps the current
          // host; the finally block still disconnects this hop before the loop continues.
          url = new URL(url, location);
          continue;
        }
        // An unknown length (-1) passes here; the read loop then enforces the same 4 MiB limit.
        if (code != HttpURLConnection.HTTP_OK || connection.getContentLengthLong() > 4_194_304L) {
          throw new IOException("图片暂时不可用");
        }
        try (InputStream input = connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream()) {
          byte[] buffer = new byte[8192];
          int count;
          while ((count = input.read(buffer)) != -1) {
            if (owner.closed || Thread.currentThread().isInterrupted()) {
              throw new IOException("公告已关闭");
            }
            // Checked before writing, so the buffer never holds more than 4,194,304 bytes.
            if (output.size() + count > 4_194_304)
              throw new IOException("图片过大");
            output.write(buffer, 0, count);
          }
          return output.toByteArray();
        }
      } finally {
        owner.connections.remove(connection);
        connection.disconnect();
      }
    }
    throw new IOException("图片重定向次数过多");
  }
}
