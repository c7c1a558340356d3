/*
 * Rewrites each cell's value, which holds consecutive fixed-length document items, keeping only
 * items whose frequency byte passes the configured range and masks. All rows and cells pass
 * filtering unchanged, and only transformCell changes the data. When every frequency setting is at
 * its default, transformCell returns the cell untouched. The five int settings are serialized in a
 * fixed order that parseFrom reads back.
 */
package com.qualavo.trendmap.hbase.filter;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterBase;

/**
 * 문서 id 길이가 6바이트로 가정됨.  빈도는 id 마지막 바이트의 하위 5비트 (31이하)
 *
 */
public class DocumentListFilter extends FilterBase {
  private int itemLength=6;
  private int bodyLE = 31;    // body, title 빈도 최대값 이하
  private int bodyGE = 0;
  private int frequencyMask = 255;
  private int bodyMask = 31;  // 하위 5비트

  /**
   * Reports whether any of the four frequency settings differs from its default. itemLength is not
   * checked, so changing only the item length does not trigger rewriting.
   */
  public boolean isFrequencyConditionSet() {
    if(bodyLE <31) {
      return true;
    }
    if(bodyGE>0) {
      return true;
    }
    if(frequencyMask != 255) {
      return true;
    }
    if(bodyMask != 31) {
      return true;
    }
    return false;
  }

  @Override
  public String toString() {
    return "DocumentListFilter [itemLength=" + itemLength + ", bodyLE=" + bodyLE + ", bodyGE="
        + bodyGE + ", frequencyMask=" + frequencyMask + ", bodyMask=" + bodyMask + "]";
  }

  public int getItemLength() {
    return itemLength;
  }
  public void setItemLength(int itemLength) {
    this.itemLength = itemLength;
  }
  public int getBodyLE() {
    return bodyLE;
  }
  public void setBodyLE(int bodyLE) {
    this.bodyLE = bodyLE;
  }
  public int getBodyGE() {
    return bodyGE;
  }
  public void setBodyGE(int bodyGE) {
    this.bodyGE = bodyGE;
  }
  public int getFrequencyMask() {
    return frequencyMask;
  }
  public void setFrequencyMask(int frequencyMask) {
    this.frequencyMask = frequencyMask;
  }
  public int getBodyMask() {
    return bodyMask;
  }
  public void setBodyMask(int bodyMask) {
    this.bodyMask = bodyMask;
  }

  public DocumentListFilter() {
  }

  @Override
  public void reset() {
  }

  @Override
  public ReturnCode filterKeyValue(Cell v) throws IOException {
    return ReturnCode.INCLUDE;
  }

  @Override
  public boolean filterRowKey(byte[] buffer, int offset, int length) {
    return false;
  }

  @Override
  public boolean filterRow() {
    return false;
  }

  @Override
  public boolean filterAllRemaining() {
    return false;
  }

  @Override
  public byte[] toByteArray() throws IOException {
    // The five ints take 20 bytes, and flip limits the output to those bytes, so the rest of the
    // 128-byte capacity is not emitted.
    ByteBuffer buf = ByteBuffer.allocate(128);
    buf.putInt(itemLength);
    buf.putInt(bodyLE);
    buf.putInt(bodyGE);
    buf.putInt(frequencyMask);
    buf.putInt(bodyMask);

    buf.flip();
    byte[] outArr = new byte[buf.limit()];
    buf.get(outArr);
    return outArr;
  }

  public static Filter parseFrom(final byte [] pbBytes)
  throws DeserializationException {
    try {
      ByteBuffer buf = ByteBuffer.wrap(pbBytes);
      DocumentListFilter filter = new DocumentListFilter();
      // Reads fields in the same order toByteArray wrote them. Fewer than 20 bytes makes getInt
      // throw, and that exception is wrapped.
      filter.setItemLength(buf.getInt());
      filter.setBodyLE(buf.getInt());
      filter.setBodyGE(buf.getInt());
      filter.setFrequencyMask(buf.getInt());
      filter.setBodyMask(buf.getInt());

      return filter;
    } catch(Exception e) {
      throw new DeserializationException(e);
    }
  }

  public Cell transformCell(Cell v) {
    if(!isFrequencyConditionSet()) {
      // 빈도관련 필드들이 모두 기본값인 경우는 바로 반환
      return v;
    }

    // Sized for the case where every item is kept, and newValueLength tracks how much of it is
    // filled.
    byte[] newValue = new byte[v.getValueLength()];
    int newValueLength = 0;

    int valueMax = v.getValueOffset() + v.getValueLength();
    byte[] buffer = v.getValueArray();

    for(int idx = v.getValueOffset(); idx < valueMax; idx += itemLength) {
      // The frequency byte is always read at position 5 within each item, whatever itemLength is.
      byte frequency = buffer[idx + 5];
      // The byte is widened to int before masking. For example, 0x23 (35) with bodyMask 31 gives a
      // body frequency of 3.
      int bodyFrequency = frequency & getBodyMask();

      // With bodyGE 2 and bodyLE 5, a body frequency of 3 passes the range test. The item is then
      // kept only if the frequency mask also leaves a non-zero bit, so 35 & 255 = 35 keeps it.
      if (
          (bodyFrequency < getBodyGE() || bodyFrequency > getBodyLE())
          || (frequency & getFrequencyMask()) == 0
      ) {
        continue;
      }

      System.arraycopy(buffer, idx, newValue, newValueLength, itemLength);
      newValueLength += itemLength;
    }

    // Only the filled prefix of newValue is used. The rebuilt cell is always of type Put, whatever
    // the input cell's type.
    return new KeyValue(
        v.getRowArray(), v.getRowOffset(), v.getRowLength()
        ,v.getFamilyArray(), v.getFamilyOffset(), v.getFamilyLength()
        ,v.getQualifierArray(), v.getQualifierOffset(), v.getQualifierLength()
        ,v.getTimestamp()
        ,KeyValue.Type.Put
        ,newValue, 0, newValueLength);
  }
}
