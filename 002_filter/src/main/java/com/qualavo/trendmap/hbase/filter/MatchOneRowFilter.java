/*
 * Passes only rows whose row key, from a configured offset to its end, exactly equals one of a set
 * of byte sequences. filterRowKey decides per row and sets filterOutRow; filterKeyValue then skips
 * to the next row for rejected rows, and filterRow repeats the decision. reset clears the flag
 * between rows. The offset and the set are serialized as length-prefixed data that parseFrom reads
 * back.
 */
package com.qualavo.trendmap.hbase.filter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashSet;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterBase;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 타겟 문서 id와 일치하는 row만 반환하는 필터
 *
 */
public class MatchOneRowFilter extends FilterBase {
  private static Logger logger = LoggerFactory.getLogger(MatchOneRowFilter.class);

  private boolean filterOutRow = false;
  /**
   * Because ImmutableBytesWritable compares by content, lookups match equal bytes, and duplicate
   * entries collapse into one.
   */
  private HashSet<ImmutableBytesWritable> set = new HashSet<ImmutableBytesWritable>();
  private int offset = 0;
  /**
   *  타겟 문서 id 의 offset 값이 0으로 설정 됨
   */
  public MatchOneRowFilter() {
  }

  /**
   * 타겟 문서 id 의 offset 지정
   */
  public MatchOneRowFilter(int offset) {
    this();
    this.offset = offset;
  }

  /**
   * 타겟 문서 id 의 offset 지정
   */
  public MatchOneRowFilter(int offset, Collection<? extends ImmutableBytesWritable> set) {
    this(offset);
    this.set.addAll(set);
  }

  public void add(ImmutableBytesWritable item) {
    set.add(item);
  }


  @Override
  public void reset() {
    filterOutRow = false;
  }

  @Override
  public ReturnCode filterKeyValue(Cell v) throws IOException {
    if(filterOutRow) {
      return ReturnCode.NEXT_ROW;
    }
    else {
      return ReturnCode.INCLUDE;
    }
  }

  @Override
  public boolean filterRowKey(byte[] data, int offset, int length) {
    // Keys no longer than the offset have no suffix to compare, so they are rejected.
    if(length<=this.offset) {
      filterOutRow=true;
    } else {
      // The parameter offset is the key's position in data, while this.offset is the skip inside
      // the key. The whole remainder must match: with offset 3, key {9,9,9,1,2,3,4} matches the
      // entry {1,2,3,4}.
      ImmutableBytesWritable key = new ImmutableBytesWritable(data, offset+this.offset, length - this.offset);
      if(!set.contains(key)) {
        filterOutRow = true;
      }
    }

    // Once set, the flag stays true until reset.
    return filterOutRow;
  }

  @Override
  public boolean filterRow() {
    return filterOutRow;
  }

  @Override
  public boolean filterAllRemaining() {
    return false;
  }

  @Override
  public byte[] toByteArray() throws IOException {
    // The count starts at 4 for the set-size int, and each entry adds a 4-byte length plus its
    // bytes. The offset int is covered by the extra 16 bytes of capacity, and flip trims the
    // output to what was written.
    int size = 4;
    for (ImmutableBytesWritable ibw : set) {
      size += 4 + ibw.getLength();
    }

    ByteBuffer buf = ByteBuffer.allocate(16 + size);
    buf.putInt(offset);
    buf.putInt(set.size());

    for (ImmutableBytesWritable ibw : set) {
      buf.putInt(ibw.getLength());
      buf.put(ibw.get(), ibw.getOffset(), ibw.getLength());
    }

    buf.flip();
    byte[] outArr = new byte[buf.limit()];
    buf.get(outArr);
    return outArr;
  }

  public static Filter parseFrom(final byte [] pbBytes)
  throws DeserializationException {
    logger.info("[parseFrom] start. pbBytes="+ pbBytes.length);

    try {
      MatchOneRowFilter filter = new MatchOneRowFilter();
      ByteBuffer buf = ByteBuffer.wrap(pbBytes);

      filter.offset = buf.getInt();
      // Entries are read as length-prefixed byte arrays in the order written. A truncated buffer
      // makes getInt or get throw, and that exception is logged and wrapped.
      filter.set.clear();
      int count = buf.getInt();
      int sizeSum = 0;
      for(int idx=0; idx<count; idx++) {
        int size = buf.getInt();
        sizeSum +=size;
        byte[] arr = new byte[size];
        buf.get(arr);
        filter.set.add(new ImmutableBytesWritable(arr));
      }
      logger.info("[parseFrom] offset ="+ filter.offset);
      logger.info("[parseFrom] set    ="+ filter.set.size());
      logger.info("[parseFrom] sizeSum="+ sizeSum);

      return filter;
    } catch(Exception e) {
      logger.error("[parseFrom] fails.", e);
      throw new DeserializationException(e);
    }
    finally {
      logger.info("[parseFrom] end. pbBytes="+ pbBytes.length);
    }
  }

  @Override
  public String toString() {
    return "MatchOneRowFilter [set=" + set + ", offset=" + offset + "]";
  }

  /**
   * Round-trips a filter with offset 3 and three 4-byte entries. The serialized length printed is
   * 4 + 4 + 3 × (4 + 4) = 32 bytes.
   */
  public static void main(String[] args) throws DeserializationException, IOException {
    // gen
    MatchOneRowFilter filter = new MatchOneRowFilter(3);
    filter.add(new ImmutableBytesWritable(new byte[] {0,0,0,0}));
    filter.add(new ImmutableBytesWritable(new byte[] {1,1,1,1}));
    filter.add(new ImmutableBytesWritable(new byte[] {1,2,3,4}));

    byte[] arr = filter.toByteArray();
    MatchOneRowFilter filterNew = (MatchOneRowFilter) MatchOneRowFilter.parseFrom(arr);

    System.out.println(filter.toString());
    System.out.println(arr.length);
    System.out.println(filterNew.toString());

  }


}
