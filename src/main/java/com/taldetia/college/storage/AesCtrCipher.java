/*
 * Runs AES in counter mode over a byte stream that may start at any offset. It keeps leftover
 * keystream between calls, so callers can pass chunks of any size. The constructor points the
 * counter at the block holding the start position and burns the bytes before it. decrypt then uses
 * stored keystream first, runs the bulk through the Java cipher, and turns any partial trailing
 * block into stored keystream.
 */
package com.taldetia.college.storage;

import com.google.android.exoplayer2.util.Assertions;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCtrCipher {

  private final Cipher javaCipher;

  /**
   * Holds one block of cipher output. Only the last remainingInBlock bytes are unused keystream.
   */
  private final byte[] keystream;
  /**
   * All-zero input used to push a partial block out of the Java cipher.
   */
  private final byte[] zeros;
  private final int blockSize;

  /**
   * Count of unused keystream bytes at the end of keystream, from 0 to blockSize-1.
   */
  private int remainingInBlock;

  public AesCtrCipher(int mode, byte[] aesKey, long nonce, long absoluteStreamPosition) {
    try {
      javaCipher = Cipher.getInstance("AES/CTR/NoPadding");
      blockSize = javaCipher.getBlockSize();
      zeros = new byte[blockSize];
      keystream = new byte[blockSize];
      // Example with 16-byte blocks and start position 37: the counter starts at block 2, and the
      // 5 bytes before position 37 are skipped below.
      long offset = absoluteStreamPosition / blockSize;
      javaCipher.init(
              mode,
              new SecretKeySpec(aesKey, javaCipher.getAlgorithm().split("/")[0]),
              new IvParameterSpec(buildCounter(nonce, offset)));
      // Decrypting a throwaway buffer moves the stream to the exact byte, so the first real call
      // lines up with absoluteStreamPosition.
      int bytesToSkip = (int) (absoluteStreamPosition % blockSize);
      if (bytesToSkip != 0) {
        decryptInPlace(new byte[bytesToSkip], 0, bytesToSkip);
      }
    } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
            | InvalidAlgorithmParameterException exception) {
      throw new RuntimeException(exception);
    }
  }

  public void decryptInPlace(byte[] data, int offset, int length) {
    decrypt(data, offset, length, data, offset);
  }


  public void decrypt(byte[] in, int offset, int length, byte[] out, int outOffset) {
    int remainingEncrypted = length;
    int currentOffset = offset;
    // Index of the first unused keystream byte; with 11 of 16 bytes pending it is 5.
    int currentKeystreamOffset = blockSize - remainingInBlock;
    int currentOutputOffset = outOffset;

    if (remainingInBlock != 0) {
      int usedKeyStreamBytes = Math.min(remainingInBlock, remainingEncrypted);
      for (int i = 0; i < usedKeyStreamBytes; i++) {
        out[currentOutputOffset++] = (byte) (in[currentOffset++] ^ keystream[currentKeystreamOffset++]);
      }
      remainingEncrypted -= usedKeyStreamBytes;
      remainingInBlock -= usedKeyStreamBytes;
      // The stored keystream covered the whole request, so the Java cipher is not used.
      if (remainingEncrypted == 0) {
        return;
      }
    }

    int bytesDecrypted = updateCipher(in, currentOffset, remainingEncrypted, out, currentOutputOffset);

    if (remainingEncrypted != bytesDecrypted) {
      // The Java cipher may hold back at most a partial block.
      Assertions.checkState(remainingEncrypted - bytesDecrypted < blockSize);
      currentOffset += bytesDecrypted;
      currentOutputOffset += bytesDecrypted;
      remainingEncrypted -= bytesDecrypted;

      // Complete the pending block with zeros: the first bytes of the output belong to
      // the pending input, the rest is keystream kept for the next call.
      remainingInBlock = blockSize - remainingEncrypted;

      // Feeding zeros completes the held block, and the cipher emits the whole block: decrypted
      // pending input first, raw keystream after. For example, 5 pending bytes need 11 zeros.
      int pendingBytesDecrypted = updateCipher(zeros, 0, remainingInBlock, keystream, 0);
      Assertions.checkState(pendingBytesDecrypted == blockSize);

      for (int i = 0; i < remainingEncrypted; i++) {
        out[currentOutputOffset++] = keystream[i];
      }
    }
  }

  private int updateCipher(byte[] in, int offset, int length, byte[] out, int outOffset) {
    try {
      return javaCipher.update(in, offset, length, out, outOffset);
    } catch (ShortBufferException exception) {
      throw new RuntimeException(exception);
    }
  }

  /**
   * Builds the 16-byte initial counter: the nonce in the high 8 bytes and the block index in the
   * low 8, both big-endian as ByteBuffer writes by default.
   */
  private byte[] buildCounter(long nonce, long offset) {
    return ByteBuffer.allocate(16 /* sizeof(long) * 2 */)
            .putLong(nonce)
            .putLong(offset)
            .array();
  }
}
