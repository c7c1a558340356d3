package com.qualavo.trendmap.hbase.filter;

import org.apache.hadoop.hbase.filter.ByteArrayComparable;

public class BinaryRangeComparator extends ByteArrayComparable {
  int offset;

  public BinaryRangeComparator(int offset, byte[] value) {
    super(value);
    this.offset = offset;
  }

  public int getOffset() {
    return offset;
  }

  /**
   * Compares value with o starting at offset, with bytes compared as signed. If o ends early,
   * returns 1 when no byte was compared and 0 otherwise.
   */
  @Override
  public int compareTo(byte[] o) {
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
    return 0;
  }

  @Override
  public byte[] toByteArray() {
    return null;
  }

}
