/*
 * Wraps a stream in gzip decompression and reports how many compressed bytes the inflater has
 * consumed so far.
 */
package com.talratec.android.tracker.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public final class CountingGzipInputStream extends GZIPInputStream {
    public CountingGzipInputStream(InputStream in) throws IOException {
        super(in);
    }

    public final long getBytesRead() {
        return this.inf.getBytesRead();
    }
}
