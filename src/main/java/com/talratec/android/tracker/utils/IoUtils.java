package com.talratec.android.tracker.utils;

import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import com.talratec.android.tracker.views.utils.SizeChangeListener;

/**
 * Various support utilities for reading / writing streams.
 *
 */
public final class IoUtils {
  public static final long copyStream(final InputStream is, final OutputStream os) throws IOException {
    final byte[] buf = new byte[8192];
    long total = 0L;
    int c;

    while (true) {
      c = is.read(buf);
      if (c == -1)
        break;
      os.write(buf, 0, c);
      total = total + c;
    }
    return total;
  }

  public static final long copyStreamWithProgress(final SizeChangeListener listener,
                                                  final long fullSize,
                                                  final InputStream inputStream,
                                                  final OutputStream outputStream) throws IOException {

    final byte[] buffer = new byte[8192];
    long totalRead = 0L;
    int numRead;
    int lastPc = -1;
    int pc;

    while (true) {
      numRead = inputStream.read(buffer);
      if (numRead == -1)
        break;

      outputStream.write(buffer, 0, numRead);
      totalRead = totalRead + numRead;

      if (fullSize != -1 && listener != null && fullSize > 0) {
        pc = (int) ((100 * totalRead) / fullSize);
        if (pc != lastPc) {
          if (pc < 0)
            pc = 0;
          if (pc > 100)
            pc = 100;
          lastPc = pc;
          listener.onSizeChanged(lastPc, -1);
        }
      }
    }

    return totalRead;
  }

  public static final void closeQuietly(final Closeable closeable) {
    try {
      if (closeable != null)
        closeable.close();
    } catch (final IOException ioe) {
      // ignore
    }
  }

  public static final String[] listAssets(final AssetManager assets, String path, int index) {
    String list[] = null;
    try {
      list = assets.list(path);
      if (list != null) {
        if (list.length > 0) {
          for (int i = 0; i < list.length; i++) {
            if (index > 0)
              listAssets(assets, path + "/" + list[i], index + 1);
            else
              listAssets(assets, list[i], index + 1);
          }
        }
      }
    } catch (final IOException e) {
      return null;
    }
    return list;
  }

  public static final Drawable loadDrawable(final AssetManager assets, String filename) {
    Drawable drawable = null;
    try {
      InputStream ims = assets.open(filename);
      // load image as Drawable
      drawable = Drawable.createFromStream(ims, null);

    } catch (Exception e) {
      e.printStackTrace();
    } catch (Throwable t) {
      t.printStackTrace();
    }

    return drawable;
  }

  /**
   * Method that reads a stream to a string. Every line ends with \n in the result.
   */
  public static String readStreamToString(InputStream inputStream) {
    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
    StringBuilder builder = new StringBuilder();
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        builder.append(line);
        builder.append("\n");
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    } finally {
      try {
        inputStream.close();
      } catch (IOException ioex) {
        ioex.printStackTrace();
      }
    }
    return builder.toString();
  }
}
