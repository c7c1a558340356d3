/*
 * Keeps only cells whose timestamp falls in a half-open range [minStamp, maxStamp), skipping other
 * cells without affecting the rest of the row. The range is checked when set and is serialized as
 * two 8-byte longs.
 */
package com.qualavo.trendmap.hbase.filter;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterBase;

public class TimeRangeKeyValueFilter extends FilterBase {
  private long minStamp=0;
  /**
   * With the defaults, a cell stamped exactly Long.MAX_VALUE is still excluded because the upper
   * bound is exclusive.
   */
  private long maxStamp=Long.MAX_VALUE;

  public TimeRangeKeyValueFilter(long minStamp, long maxStamp) throws IOException {
    super();
    setTimestampRange(minStamp, maxStamp);
  }
  public TimeRangeKeyValueFilter() {
  }
  public long getMin() {
    return minStamp;
  }
  public long getMax() {
    return maxStamp;
  }
  public void setTimestampRange(long minStamp, long maxStamp) throws IOException {
    // Equal bounds are allowed and produce an empty range that passes no cells.
    if(maxStamp<minStamp)
      throw new IOException("maxStamp is smaller than minStamp");
    this.minStamp = minStamp;
    this.maxStamp = maxStamp;
  }

  @Override
  public boolean filterAllRemaining() {
    return false;
  }

  @Override
  public ReturnCode filterKeyValue(Cell v) throws IOException {
    long ts = v.getTimestamp();
    // For example, with the range 100 to 200, a timestamp of 199 is included and 200 is skipped.
    // SKIP moves on to the next cell in the same row.
    if(ts<minStamp || ts >= maxStamp) {
      return ReturnCode.SKIP;
    } else {
      return ReturnCode.INCLUDE;
    }
  }

  @Override
  public boolean filterRow() {
    return false;
  }

  @Override
  public boolean filterRowKey(byte[] buffer, int offset, int length) {
    return false;
  }

  @Override
  public void reset() {
  }

  @Override
  public byte[] toByteArray() throws IOException {
    ByteBuffer buf = ByteBuffer.allocate(16);
    buf.putLong(minStamp);
    buf.putLong(maxStamp);

    buf.flip();
    byte[] outArr = new byte[buf.limit()];
    buf.get(outArr);
    return outArr;
  }

  public static Filter parseFrom(final byte [] pbBytes)
  throws DeserializationException {
    try {
      ByteBuffer buf = ByteBuffer.wrap(pbBytes);
      long minStamp = buf.getLong();
      long maxStamp = buf.getLong();

      // Building through the constructor re-checks the bounds, so an inverted range becomes an
      // IOException wrapped in DeserializationException, as does input shorter than 16 bytes.
      return new TimeRangeKeyValueFilter(minStamp, maxStamp);
    } catch(Exception e) {
      throw new DeserializationException(e);
    }
  }

}
