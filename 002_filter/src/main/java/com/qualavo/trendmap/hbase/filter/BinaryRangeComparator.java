/*
 * Compares a stored byte value against the bytes of another array starting at a fixed offset, and
 * serializes itself as a 4-byte offset followed by the value so that parseFrom can rebuild it.
 */
package com.qualavo.trendmap.hbase.filter;

import java.util.Arrays;

import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.filter.ByteArrayComparable;
import org.apache.hadoop.hbase.util.Bytes;

public class BinaryRangeComparator extends ByteArrayComparable {
  int offset;

  public BinaryRangeComparator(int offset, byte[] value) {
    super(value);
    this.offset = offset;
  }

  public int getOffset() {
    return offset;
  }

  @Override
  public int compareTo(byte[] o) {
    // Bytes are subtracted as signed Java bytes, and the loop walks the stored value. For example,
    // with value {1,2}, offset 0 and input {1}, the first byte gives diff 0 and then the input
    // runs out, so the method returns 0 and a prefix counts as equal. If the input ends before the
    // first compared byte, the method returns the initial 1.
    int diff = 1;
    byte[] value = super.getValue();
    for (int i = 0; i < value.length; i++) {
      if (o.length <= offset + i) {
        return diff;
      }
      diff = value[i] - o[offset+ i];
      if (diff != 0) {
        return diff;
      }
    }
    return 0;
  }

  @Override
  public int compareTo(byte[] value, int offset, int length) {
    // Copies the slice first, so the stored offset applies inside the slice and not inside the
    // whole array.
    return compareTo(Arrays.copyOfRange(value, offset, offset + length));
  }

  /**
   * Writes the offset as a 4-byte int, then the value.
   */
  @Override
  public byte[] toByteArray() {
    return Bytes.add(Bytes.toBytes(offset), getValue());
  }

  public static BinaryRangeComparator parseFrom(final byte[] pbBytes)
  throws DeserializationException {
    try {
      // Reverses toByteArray, and any parsing exception is wrapped.
      return new BinaryRangeComparator(Bytes.toInt(pbBytes),
          Arrays.copyOfRange(pbBytes, Bytes.SIZEOF_INT, pbBytes.length));
    } catch (Exception e) {
      throw new DeserializationException(e);
    }
  }

}
