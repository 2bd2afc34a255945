/*
 * Serves ExoPlayer data from a local encrypted file, decrypting it through the supplied Cipher as
 * it is read. open builds a fresh file stream wrapped in a StreamingCipherInputStream, decrypts
 * and discards bytes up to the requested position, and works out how many bytes remain. read then
 * hands out at most that many bytes and counts them down. close drops the stream so the next open
 * starts over from the file's beginning.
 */
package com.taldetia.college.storage;

import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class AESDataSource implements DataSource {

    /**
     * Thrown when IOException is encountered during local file read operation.
     */
    public static final class EncryptedFileDataSourceException extends IOException {

        public EncryptedFileDataSourceException(IOException cause) {
            super(cause);
        }

    }

    private static final String DEBUG_TAG = "AESDataSource";
    public Cipher cipher;

    /**
     * Null until open and again after close; open, read and close must run in that order.
     */
    private StreamingCipherInputStream cipherInputStream;

    private Uri uri;
    /**
     * Bytes still to serve, or C.LENGTH_UNSET when the length is unknown.
     */
    private long bytesRemaining;
    private boolean opened;

    public AESDataSource(Cipher cipher) {
        this.cipher = cipher;
    }

    public static class StreamingCipherInputStream extends CipherInputStream {

        /**
         * Recorded once from the file stream when the wrapper is built, so available() keeps
         * returning the file's encrypted size however much has been read.
         */
        private int bytesAvailable;

        public StreamingCipherInputStream(InputStream in, Cipher cipher) {
            super(in, cipher);
            try {
                bytesAvailable = in.available();
            }
            catch (IOException ignored) {}
        }

        /**
         * Advances by decrypting and discarding, at most 8 bytes per skip call. When a skip
         * returns 0, one byte is read instead, and reaching end of file before byteCount throws
         * EOFException. On success it returns byteCount.
         */
        public long forceSkip(long byteCount) throws IOException{
            Log.e(DEBUG_TAG, "skipping " + byteCount);
            long processed = 0;
            while (processed < byteCount) {
                Log.e(DEBUG_TAG, "processed " + processed + ", skipping 8 bytes");
                long result = skip(Math.min(8, byteCount - processed));
                if (result == 0) {
                    //Couldn't skip the requested number of bytes. Try reading
                    Log.e(DEBUG_TAG, "Couldn't skip, reading");
                    int b = read();
                    if (b == -1) {
                        throw new EOFException();
                    }
                    result = 1;
                }
                processed += result;
            }
            Log.e(DEBUG_TAG, "done skipping " + byteCount);
            return processed;
        }

        @Override
        public int available() throws IOException {
            return bytesAvailable;
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // A second open before close keeps the current stream and position and ignores the new
        // DataSpec.
        if (opened) {
            return bytesRemaining;
        }
        Log.e(DEBUG_TAG, "open");
        uri = dataSpec.uri;
        try {
            setupInputStream();
            Log.e(DEBUG_TAG, "Dataspec: " + dataSpec.position + " , " + dataSpec.length + " , " + cipherInputStream.available());
            // Seeking means decrypting from the file start up to the position, so a position of
            // 4096 decrypts and throws away 4096 bytes first.
            cipherInputStream.forceSkip(dataSpec.position);
            computeBytesRemaining(dataSpec);
        } catch (IOException e) {
            throw new EncryptedFileDataSourceException(e);
        }
        opened = true;
        return bytesRemaining;
    }

    private void setupInputStream() throws FileNotFoundException {
        File file = new File(uri.getPath());
        FileInputStream fileInputStream = new FileInputStream(file);
        this.cipherInputStream = new StreamingCipherInputStream(fileInputStream, cipher);
    }

    private void computeBytesRemaining(DataSpec dataSpec) throws IOException {
        if (dataSpec.length != C.LENGTH_UNSET) {
            bytesRemaining = dataSpec.length;
        } else {
            // Falls back to the byte count the file stream reported when created, less the position;
            // Integer.MAX_VALUE is taken as unknown length.
            bytesRemaining = cipherInputStream.available();
            if (bytesRemaining == Integer.MAX_VALUE) {
                bytesRemaining = C.LENGTH_UNSET;
            } else {
                // For a 1000-byte file opened at position 200, this leaves 800.
                bytesRemaining -= dataSpec.position;
            }
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws EncryptedFileDataSourceException {
        Log.e(DEBUG_TAG, "read");
        int bytesRead = 0;
        if (readLength == 0) {
            return bytesRead;
        }
        // A known count of 0 means everything promised has been served.
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        int bytesToRead = getBytesToRead(readLength);
        try {
            bytesRead = cipherInputStream.read(buffer, offset, bytesToRead);
        } catch (IOException e) {
            throw new EncryptedFileDataSourceException(e);
        }
        if (bytesRead == -1) {
            // Reaching end of file while a known count is still above zero means the file is
            // shorter than promised, which is reported as EOFException. With an unknown length, it
            // is a normal end.
            if (bytesRemaining != C.LENGTH_UNSET) {
                throw new EncryptedFileDataSourceException(new EOFException());
            }
            return C.RESULT_END_OF_INPUT;
        } else if (bytesRemaining != C.LENGTH_UNSET) {
            bytesRemaining -= bytesRead;
        }

        return bytesRead;
    }

    private int getBytesToRead(int readLength) {
        // Caps each read at the remaining count so no read passes the known end: 300 remaining
        // with 4096 asked gives 300.
        return bytesRemaining == C.LENGTH_UNSET ? readLength
                : (int) Math.min(bytesRemaining, readLength);
    }

    @Override
    public void close() throws EncryptedFileDataSourceException {
        uri = null;
        try {
            if (cipherInputStream != null) {
                cipherInputStream.close();
            }
        } catch (IOException e) {
            throw new EncryptedFileDataSourceException(e);
        } finally {
            // Cleared even if close throws, so a later open starts from a new stream.
            cipherInputStream = null;
            if (opened) {
                opened = false;
            }
        }
    }

    /** Reads a local file only: there are no transfers to report. */
    @Override
    public void addTransferListener(TransferListener transferListener) {
    }

    @Override
    public Uri getUri() {
        return uri;
    }
}
