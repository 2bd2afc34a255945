/*
 * Passes reads through another ExoPlayer DataSource and runs each chunk through
 * CommonUtils.invertBytesInRange before returning it. open, close, transfer listeners and the URI
 * all go straight to upstream.
 */
package com.taldetia.college.storage;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.taldetia.college.common.CommonUtils;

import java.io.IOException;

public final class ProcessingDataSource implements DataSource {

    private final DataSource upstream;
    private final byte[] key;
    private long nonce;

    private int lastStatus = -1;

    public ProcessingDataSource(byte[] key, DataSource upstream, long nonce) {
        this.upstream = upstream;
        this.key = key;
        this.nonce = nonce;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        return upstream.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // A zero-length request returns 0 without reading upstream; end of input (-1) is passed on
        // untouched.
        if (readLength == 0) {
            return 0;
        }
        int bytesRead = upstream.read(buffer, offset, readLength);
        if (bytesRead == -1) {
            return -1;
        }

        // Transforms, in place, only the bytesRead bytes starting at offset.
        CommonUtils.invertBytesInRange(buffer, offset, bytesRead);

        return bytesRead;
    }

    @Override
    public void close() throws IOException {
        upstream.close();
    }


    @Override
    public void addTransferListener(TransferListener transferListener) {
        upstream.addTransferListener(transferListener);
    }

    @Override
    public Uri getUri() {
        return upstream.getUri();
    }
}
