/*
 * Wraps another ExoPlayer DataSource and decrypts what it reads with AES-CTR, using the key and
 * nonce given at construction. open creates a fresh cipher at the requested stream position, so
 * reads after a seek decrypt correctly; read needs a prior open.
 */
package com.taldetia.college.storage;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;

import javax.crypto.Cipher;

public final class DecryptingDataSource implements DataSource {

    private final DataSource upstream;
    private final byte[] key;
    private long nonce;

    private AesCtrCipher cipher;

    public DecryptingDataSource(byte[] key, DataSource upstream, long nonce) {
        this.upstream = upstream;
        this.key = key;
        this.nonce = nonce;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Upstream opens first; if it throws, no cipher is created.
        long result = upstream.open(dataSpec);

        // Initialize cipher.
        this.cipher = new AesCtrCipher(Cipher.DECRYPT_MODE, key, nonce, dataSpec.absoluteStreamPosition);

        return result;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // A zero-length request returns 0 without touching upstream, and end of input (-1) is
        // passed on as is.
        if (readLength == 0) {
            return 0;
        }
        int bytesRead = upstream.read(buffer, offset, readLength);
        if (bytesRead == -1) {
            return -1;
        }

        // Only the bytes actually read are decrypted, which advances the keystream by exactly that
        // count.
        cipher.decryptInPlace(buffer, offset, bytesRead);


        return bytesRead;
    }

    @Override
    public void close() throws IOException {
        // Drops the cipher so the next open starts from its own position.
        cipher = null;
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
