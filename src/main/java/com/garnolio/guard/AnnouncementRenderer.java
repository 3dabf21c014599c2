package com.garnolio.guard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.TypefaceSpan;
import android.widget.TextView;

import androidx.emoji2.text.v_2;
import androidx.fragment.app.f;

import component.RenderComponent;
import core.CorePlugin;
import core.Theme;
import dimension.Spacing;
import extension.ExtensionPlugin;
import factory.DefaultHandler;
import handler.SimpleTagHandler;
import html.Tag;
import html.TagPlugin;
import images.DrawableResult;
import images.ImageHandler;
import images.ImageResult;
import images.ImageSupport;
import loader.ImageLoaderConfig;
import markdown.MarkdownPlugin;
import markdown.Registry;
import markdown.RenderConfiguration;
import markdown.SpanBuilder;
import markdown.SpanEntry;
import markdown.SpannableText;
import nodes.Document;
import parser.DocumentParser;
import parser.InlineContext;
import parser.ParseState;
import processing.Processor;
import provider.DefaultProvider;
import registry.HandlerRegistryBuilder;
import styling.ColorScheme;
import styling.DocumentVisitor;
import styling.PostProcessor;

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

/**
 * Renders announcement Markdown into one TextView. The two-thread pool loads images, and every
 * open image connection is tracked so that close() can stop them all.
 */
final class AnnouncementRenderer implements AutoCloseable {
  public final TextView textView;
  public final f renderer;
  public final ExecutorService executor = Executors.newFixedThreadPool(2);
  /**
   * Download threads add and remove entries while close() iterates on another thread, so the set
   * has to be concurrent.
   */
  public final ConcurrentHashMap.KeySetView<HttpURLConnection,Boolean> connections =
      ConcurrentHashMap.newKeySet();
  /**
   * Volatile so that download threads see close() between their steps without locking.
   */
  public volatile boolean closed;

  public AnnouncementRenderer(TextView textView, boolean darkMode) {
    this.textView = textView;
    Context context = textView.getContext();
    // A saved accent colour overrides the default, which depends on dark mode.
    int accent = context.getSharedPreferences("ui", Context.MODE_PRIVATE).getInt(
        "accent", darkMode ? 0xFF8EB9FF : 0xFF2459A6);
    int textColor = darkMode ? 0xFF242424 : 0xFFFFFFFF;
    int codeBackground = darkMode ? 0xFF30343A : 0xFFF0F3F7;
    List<MarkdownPlugin> plugins = new ArrayList<>(3);
    plugins.add(new CorePlugin(0));
    plugins.add(new ExtensionPlugin());
    float density = context.getResources().getDisplayMetrics().density;
    Spacing dimensionTheme = new Spacing();
    dimensionTheme.borderWidth = -1;
    // With a density of 2.0, padding is 8 px and the border is 2 px.
    dimensionTheme.padding = Math.round(4f * density);
    dimensionTheme.borderWidth = Math.round(1f * density);
    Spacing linkDimensionTheme = new Spacing();
    linkDimensionTheme.padding = dimensionTheme.padding;
    linkDimensionTheme.borderWidth = dimensionTheme.borderWidth;
    plugins.add(new CorePlugin(linkDimensionTheme));
    ColorScheme table = new ColorScheme(accent, accent, textColor);
    plugins.add(new CorePlugin(table));
    TagPlugin ext = new TagPlugin();
    SimpleTagHandler rainbowTheme = new SimpleTagHandler() {
      @Override public final Collection<String> supportedTags() {
        return Arrays.asList(new String[] {"code", "pre"});
      }
      @Override public final Object getSpans(RenderConfiguration configuration,
          RenderComponent props, Tag tag) {
        return new Object[] {
            new TypefaceSpan("monospace"),
            new BackgroundColorSpan(codeBackground)
        };
      }
    };
    HandlerRegistryBuilder tagHandlers = ext.handlers;
    // A built registry must not change, so adding tags after that point fails.
    if (tagHandlers.built) {
      throw new IllegalStateException("Builder has been already built");
    }
    // One handler instance serves both tags. A later put for the same tag name would replace it.
    for (String tagName : (Collection<String>) rainbowTheme.supportedTags()) {
      ((HashMap) tagHandlers.handlers).put(tagName, rainbowTheme);
    }
    plugins.add(ext);
    CorePlugin imagesPlugin = new CorePlugin(3);
    ImageLoaderConfig imageConfig = (ImageLoaderConfig) imagesPlugin.config;
    imageConfig.prepare();
    // Image loads run on this renderer's pool, so shutdownNow() in close() interrupts them.
    imageConfig.executor = executor;
    imageConfig.addHandler(new HttpsImageHandler());
    plugins.add(imagesPlugin);
    plugins.add(new MarkdownPlugin() {
      @Override public final void configureConfiguration(RenderConfiguration configuration) {
        // The defaults filled in later only replace null fields, so this handler is kept.
        configuration.firstHandler = new MarkdownHandler(0);
      }
      @Override public final void configureTheme(Theme builder) {
        builder.linkColor = accent;
        builder.codeBackgroundColor = codeBackground;
        builder.codeBlockBackgroundColor = codeBackground;
        builder.dividerColor = darkMode ? 0xFFE5E9F0 : 0xFF293441;
        builder.blockQuoteColor = accent;
      }
    });
    if (plugins.isEmpty()) {
      throw new IllegalStateException(
          "No plugins were added to this builder. Use #usePlugin method to add them");
    }
    // Each plugin is kept once; core plugins are moved to the front.
    List<MarkdownPlugin> ordered = new ArrayList<>(plugins.size());
    Set<MarkdownPlugin> visiting = new HashSet<>(3);
    for (MarkdownPlugin plugin : plugins) {
      // Duplicates are detected with equals(). Because core plugins are inserted at index 0, their
      // relative order reverses. [Core0, Ext, CoreLink, CoreTable, Tag, CoreImages, anon] becomes
      // [CoreImages, CoreTable, CoreLink, Core0, Ext, Tag, anon].
      if (!ordered.contains(plugin)) {
        if (visiting.contains(plugin)) {
          throw new IllegalStateException("Cyclic dependency chain found: " + visiting);
        }
        visiting.add(plugin);
        visiting.remove(plugin);
        if (!ordered.contains(plugin)) {
          if (CorePlugin.class.isAssignableFrom(plugin.getClass())) {
            ordered.add(0, plugin);
          } else {
            ordered.add(plugin);
          }
        }
      }
    }
    v_2 parserBuilder = new v_2(1);
    Theme theme = new Theme();
    float density2 = context.getResources().getDisplayMetrics().density;
    theme.dividerHeight = -1;
    theme.headingBreakHeight = -1;
    // With a density of 3.0 these give 24, 72, 12, 3, 3 and 12 px.
    theme.codeBlockMargin = Math.round(8f * density2);
    theme.blockMargin = Math.round(24f * density2);
    theme.blockQuoteWidth = Math.round(4f * density2);
    theme.listItemWidth = Math.round(1f * density2);
    theme.dividerHeight = Math.round(1f * density2);
    theme.headingBreakHeight = Math.round(4f * density2);
    RenderConfiguration configuration = new RenderConfiguration();
    Registry tagHandlerFactory = new Registry(1);
    Registry nodeRendererFactory = new Registry(0);
    // Plugins run in the ordered sequence. When several set the same theme or configuration field,
    // the last one wins, which here is the anonymous plugin.
    for (MarkdownPlugin plugin : ordered) {
      plugin.configureParser(parserBuilder);
      plugin.configureTheme(theme);
      plugin.configureConfiguration(configuration);
      plugin.configureVisitors(tagHandlerFactory);
      plugin.configureSpans(nodeRendererFactory);
    }
    // The configuration holds this copy, so later writes to theme do not reach the renderer.
    Theme copiedTheme = new Theme();
    copiedTheme.linkColor = theme.linkColor;
    copiedTheme.blockMargin = theme.blockMargin;
    copiedTheme.blockQuoteWidth = theme.blockQuoteWidth;
    copiedTheme.blockQuoteColor = theme.blockQuoteColor;
    copiedTheme.listItemWidth = theme.listItemWidth;
    copiedTheme.dividerColor = theme.dividerColor;
    copiedTheme.codeBackgroundColor = theme.codeBackgroundColor;
    copiedTheme.codeBlockBackgroundColor = theme.codeBlockBackgroundColor;
    copiedTheme.codeBlockMargin = theme.codeBlockMargin;
    copiedTheme.dividerHeight = theme.dividerHeight;
    copiedTheme.headingBreakHeight = theme.headingBreakHeight;
    Map nodeRenderers = Collections.unmodifiableMap(nodeRendererFactory.entries);
    RenderComponent spansFactory = new RenderComponent(20, nodeRenderers);
    configuration.theme = copiedTheme;
    configuration.spanFactory = spansFactory;
    // Defaults apply only where no plugin set a value.
    if (configuration.imageSupport == null) {
      configuration.imageSupport = new ImageSupport();
    }
    if (configuration.firstProvider == null) {
      configuration.firstProvider = new DefaultProvider(21);
    }
    if (configuration.firstHandler == null) {
      configuration.firstHandler = new DefaultHandler(5);
    }
    if (configuration.secondProvider == null) {
      configuration.secondProvider = new DefaultProvider(15);
    }
    if (configuration.secondHandler == null) {
      configuration.secondHandler = new DefaultHandler(28);
    }
    RenderConfiguration copiedConfiguration = new RenderConfiguration();
    copiedConfiguration.theme = configuration.theme;
    copiedConfiguration.imageSupport = configuration.imageSupport;
    copiedConfiguration.firstProvider = configuration.firstProvider;
    copiedConfiguration.firstHandler = configuration.firstHandler;
    copiedConfiguration.secondProvider = configuration.secondProvider;
    copiedConfiguration.secondHandler = configuration.secondHandler;
    copiedConfiguration.spanFactory = configuration.spanFactory;
    ParseState renderState = new ParseState(tagHandlerFactory, 18, copiedConfiguration);

    v_2 builder = new v_2();
    ArrayList blockParsers = (ArrayList) parserBuilder.a;
    Set enabledTypes = (LinkedHashSet) parserBuilder.d;
    ArrayList factories = new ArrayList<>();
    factories.addAll(blockParsers);
    // Plugin block parsers come first, then the built-in factories for enabled types in the set's
    // insertion order.
    for (Class type : (Set<Class>) enabledTypes) {
      factories.add(DocumentParser.BLOCK_FACTORIES.get(type));
    }
    builder.a = factories;
    builder.c = new DefaultProvider(20);
    builder.d = (ArrayList) parserBuilder.c;
    ArrayList processors = (ArrayList) (builder.b_2 = (ArrayList) parserBuilder.b_2);
    Map emptyMap = Collections.EMPTY_MAP;
    ParseState parseState = new ParseState(processors, 0, emptyMap);
    new InlineContext(parseState);
    List orderedPlugins = Collections.unmodifiableList(ordered);
    renderer = new f(builder, renderState, orderedPlugins);

    textView.setLinkTextColor(accent);
    textView.setMovementMethod(LinkMovementMethod.getInstance());
  }

  /**
   * Does nothing after close(). Null renders as empty text. Line endings become \n, and at most
   * 65536 chars are kept.
   */
  public final void renderText(String markdown) {
    if (!closed) {
      String text;
      if (markdown == null) {
        text = "";
      } else {
        text = markdown.replace("\r\n", "\n").replace('\r', '\n');
      }
      if (text.length() > 65536) {
        text = text.substring(0, 65536);
      }
      f current = renderer;
      v_2 parserSettings = (v_2) current.c;
      if (text == null) {
        throw new NullPointerException("input must not be null");
      }
      DocumentParser parser = new DocumentParser((ArrayList) parserSettings.a,
          (DefaultProvider) parserSettings.c, (ArrayList) parserSettings.b_2);
      // Feed the parser one line at a time.
      int lineStart = 0;
      // For "a\nb" this parses "a" and stops with lineStart at 2. The tail "b" is parsed below.
      // For "a\n" the tail is empty and is skipped, and "" parses nothing.
      while (true) {
        int length = text.length();
        int lineEnd = lineStart;
        while (true) {
          if (lineEnd >= length) {
            lineEnd = -1;
            break;
          }
          char ch = text.charAt(lineEnd);
          if (ch == '\n' || ch == '\r') {
            break;
          }
          lineEnd++;
        }
        if (lineEnd == -1) {
          break;
        }
        parser.parseLine(text.substring(lineStart, lineEnd));
        lineStart = lineEnd + 1;
        // A \r\n pair counts as one line break.
        if (lineStart < text.length() && text.charAt(lineEnd) == '\r'
            && text.charAt(lineStart) == '\n') {
          lineStart = lineEnd + 2;
        }
      }
      // lineStart == 0 means no line break was found, so the whole non-empty text is one line.
      if (text.length() > 0 && (lineStart == 0 || lineStart < text.length())) {
        parser.parseLine(text.substring(lineStart));
      }
      // Every block must be closed before inline processing reads the definitions and references.
      parser.closeBlocks(parser.openBlock);
      ParseState state = new ParseState(parser.definitions, 0, parser.references);
      InlineContext inlineContext = new InlineContext(state);
      for (Object processor : parser.processors) {
        ((Processor) processor).process(inlineContext);
      }
      Document document = (Document) parser.documentParser.document;
      ArrayList postProcessors = (ArrayList) parserSettings.d;
      // Every post-processor runs a fresh visitor over the document.
      for (PostProcessor postProcessor : (List<PostProcessor>) postProcessors) {
        new DocumentVisitor().visit(document);
      }
      // Runs last, after all post-processor passes.
      new PromptRichText$1().visit(document);
      f active = renderer;
      TextView target = textView;
      List<MarkdownPlugin> activePlugins = (List<MarkdownPlugin>) active.e;
      // Plugin hooks run in this order: prepareRender, the visit, onVisited, beforeSetText,
      // setText and afterSetText.
      for (MarkdownPlugin plugin : activePlugins) {
        plugin.prepareRender();
      }
      ParseState renderState = (ParseState) active.d;
      Registry visitors = (Registry) renderState.first;
      RenderConfiguration configuration = (RenderConfiguration) renderState.second;
      RenderComponent props = new RenderComponent(21);
      new DefaultHandler(4);
      SpanBuilder spanBuilder = new SpanBuilder();
      Map visitorMap = Collections.unmodifiableMap(visitors.entries);
      v_2 visitor = new v_2();
      visitor.a = configuration;
      visitor.b_2 = props;
      visitor.c = spanBuilder;
      visitor.d = visitorMap;
      visitor.j(document);
      for (MarkdownPlugin plugin : activePlugins) {
        plugin.onVisited(visitor);
      }
      SpanBuilder result = (SpanBuilder) visitor.c;
      StringBuilder content = result.text;
      SpannableText spannable = new SpannableText(content);
      // Spans are applied in the order the builder recorded them.
      for (SpanEntry span : result.spans) {
        spannable.setSpan(span.what, span.start, span.end, span.flags);
      }
      List<MarkdownPlugin> finalPlugins = (List<MarkdownPlugin>) active.e;
      for (MarkdownPlugin plugin : finalPlugins) {
        plugin.beforeSetText(target, spannable);
      }
      target.setText(spannable, TextView.BufferType.SPANNABLE);
      for (MarkdownPlugin plugin : finalPlugins) {
        plugin.afterSetText(target);
      }
    }
  }

  @Override public final void close() {
    // Set first so that downloads checking the flag stop before reaching another blocking step.
    closed = true;
    ImageResult.release(textView);
    // Interrupts worker threads. The connections are then disconnected so that blocked reads
    // return.
    executor.shutdownNow();
    for (HttpURLConnection connection : connections) {
      connection.disconnect();
    }
    connections.clear();
  }

  /**
   * Handles https only. IOExceptions are wrapped because handle() declares none.
   */
  public final class HttpsImageHandler extends ImageHandler {
    @Override public final ImageResult handle(String destination) {
      try {
        byte[] bytes = downloadImage(AnnouncementRenderer.this, destination);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
          throw new IOException("图片格式不支持");
        }
        // Halve the decoded size until it fits the pixel and edge limits.
        bounds.inSampleSize = 1;
        // The long cast keeps the product from overflowing int. For 4000×3000, a factor of 1 gives
        // 12M px and 2 gives 3M px, both over 2M. A factor of 4 gives 1000×750, so inSampleSize
        // ends at 4.
        while ((long) (bounds.outWidth / bounds.inSampleSize)
            * (bounds.outHeight / bounds.inSampleSize) > 2_000_000L
            || bounds.outWidth / bounds.inSampleSize > 2048
            || bounds.outHeight / bounds.inSampleSize > 2048) {
          bounds.inSampleSize *= 2;
        }
        // Checked again because the full decode is the expensive step.
        if (closed || Thread.currentThread().isInterrupted()) {
          throw new IOException("公告已关闭");
        }
        bounds.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bitmap == null) throw new IOException("图片读取失败");
        BitmapDrawable drawable = new BitmapDrawable(textView.getResources(), bitmap);
        return new DrawableResult(drawable);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override public final Collection<String> supportedSchemes() {
      return Collections.singleton("https");
    }
  }

  /**
   * Follows redirects by hand so that every hop passes isSafeUrl. At most three redirects are
   * followed, and a fourth throws. The body is limited to 4,194,304 bytes (4 MiB).
   */
  public static byte[] downloadImage(AnnouncementRenderer owner, String destination)
      throws IOException {
    URL url = new URL(destination);
    for (int redirect = 0; redirect <= 3; redirect++) {
      if (owner.closed || Thread.currentThread().isInterrupted()) {
        throw new IOException("公告已关闭");
      }
      if (!PromptRichText.isSafeUrl(url.toExternalForm(), true)) {
        throw new IOException("图片地址不安全");
      }
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(6_000);
      connection.setReadTimeout(6_000);
      connection.setRequestProperty("Accept", "image/png,image/jpeg,image/webp,image/gif");
      // Registered before the blocking response call so that close() can disconnect it.
      owner.connections.add(connection);
      try {
        // close() may have cleared the set between the earlier check and the add, so the flag is
        // checked again.
        if (owner.closed) throw new IOException("公告已关闭");
        int code = connection.getResponseCode();
        if (code == HttpURLConnection.HTTP_MOVED_PERM ||
            code == HttpURLConnection.HTTP_MOVED_TEMP ||
            code == HttpURLConnection.HTTP_SEE_OTHER ||
            code == 307 || code == 308) {
          String location = connection.getHeaderField("Location");
          if (location == null) throw new IOException("图片重定向缺少地址");
          // A relative Location resolves against the current URL.
          url = new URL(url, location);
          continue;
        }
        // An unknown length (-1) passes here. The read loop enforces the limit on the actual
        // bytes.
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
            if (output.size() + count > 4_194_304)
              throw new IOException("图片过大");
            output.write(buffer, 0, count);
          }
          return output.toByteArray();
        }
      } finally {
        // Runs on every path, including a redirect continue, so each hop's connection is released.
        owner.connections.remove(connection);
        connection.disconnect();
      }
    }
    throw new IOException("图片重定向次数过多");
  }
}
