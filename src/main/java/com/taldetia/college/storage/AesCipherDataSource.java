package com.taldetia.college.storage;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.crypto.AesFlushingCipher;

import java.io.IOException;

import javax.crypto.Cipher;

/**
 * An {@link com.google.android.exoplayer2.upstream.DataSource} that decrypts data read from an-
 * other source using AES.
 */
public final class AesCipherDataSource implements DataSource {

  private final byte[] secretKey;
  private final DataSource upstream;
  private long nonce;

  /**
   * Recreated on every open for that open's position.
   */
  private AesFlushingCipher cipher;

  /**
   * Creates a data source that decrypts data using AES using the supplied {@code secretKey}.
   *
   * @param secretKey The secret key.
   * @param upstream The upstream data source.
   * @param nonce The nonce passed to the cipher.
   */
  public AesCipherDataSource(byte[] secretKey, DataSource upstream, long nonce) {
    this.upstream = upstream;
    this.secretKey = secretKey;
    this.nonce = nonce;
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    long dataLength = upstream.open(dataSpec);
    // The cipher gets dataSpec.absoluteStreamPosition so decryption lines up with where upstream
    // starts reading, even mid-file.
    cipher = new AesFlushingCipher(Cipher.DECRYPT_MODE, secretKey, nonce,
        dataSpec.absoluteStreamPosition);
    return dataLength;
  }

  @Override
  public int read(byte[] data, int offsetInData, int readLength) throws IOException {
    if (readLength == 0) {
      return 0;
    }

    int read = upstream.read(data, offsetInData, readLength);
    if (read == C.RESULT_END_OF_INPUT) {
      return C.RESULT_END_OF_INPUT;
    }

    // Decrypts exactly the bytes read, in place, so the caller's buffer ends up holding plain
    // data.
    cipher.updateInPlace(data, offsetInData, read);
    return read;
  }

  @Override
  public void close() throws IOException {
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
