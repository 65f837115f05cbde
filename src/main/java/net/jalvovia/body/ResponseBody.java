/*
 * Models an HTTP response body as a content type, a declared length and an okio source, which
 * subclasses or the create factories supply. charset picks the decoding charset, string reads the
 * whole source once and closes it, and close releases the source without throwing.
 */
package net.jalvovia.body;

import okhttp3.MediaType;
import okhttp3.internal.Util;
import okio.Buffer;
import okio.BufferedSource;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.annotation.Nullable;

abstract public class ResponseBody implements Closeable {

  /**
   * The returned body hands back the same source on every call, so it can be consumed only once.
   */
  public static ResponseBody create(@Nullable MediaType contentType, long contentLength, BufferedSource source) {
    Objects.requireNonNull(source, "source == null");

    return new ResponseBody() {
      @Nullable
      @Override
      public MediaType contentType() {
        return contentType;
      }

      @Override
      public long contentLength() {
        return contentLength;
      }

      @Override
      public BufferedSource source() {
        return source;
      }
    };
  }

  /**
   * The length comes from the array; example: 5 bytes give contentLength 5.
   */
  public static ResponseBody createFromBytes(@Nullable MediaType contentType, byte[] content) {
    Buffer buffer = new Buffer().write(content);
    return create(contentType, content.length, buffer);
  }

  abstract public @Nullable MediaType contentType();

  abstract public long contentLength();

  abstract public BufferedSource source();

  /**
   * Without a content type, StandardCharsets.UTF_8 is used; otherwise the media type picks the
   * charset, given the same default as its fallback.
   */
  public final Charset charset() {
    MediaType mediaType = contentType();
    return mediaType != null ? mediaType.charset(StandardCharsets.UTF_8) : StandardCharsets.UTF_8;
  }

  @Override public void close() {
    Util.closeQuietly(source());
  }

  public final String string() throws IOException {
    BufferedSource source = source();
    try {
      // A byte-order mark at the start of the source overrides the charset from charset().
      return source.readString(Util.bomAwareCharset(source, charset()));
    }
    finally {
      // The source is closed even when reading throws, so a second call cannot read it again.
      Util.closeQuietly(source);
    }
  }
}
