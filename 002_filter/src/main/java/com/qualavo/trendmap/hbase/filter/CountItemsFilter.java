/*
 * Replaces each cell's value with the number of fixed-length items it holds, encoded as a 4-byte
 * int, and leaves row, family, qualifier, timestamp and type as they were. Rows and cells are
 * never dropped. The item length is set through a constructor, a setter, shell-style arguments or
 * a 4-byte serialized form.
 */
package com.qualavo.trendmap.hbase.filter;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellBuilderType;
import org.apache.hadoop.hbase.ExtendedCellBuilder;
import org.apache.hadoop.hbase.ExtendedCellBuilderFactory;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterBase;
import org.apache.hadoop.hbase.util.Bytes;

public class CountItemsFilter extends FilterBase {
  /**
   * An item length of zero would make the division in transformCell throw ArithmeticException.
   */
  private int itemLength = 1;

  public CountItemsFilter() {
  }
  public CountItemsFilter(int itemLength) {
    this.itemLength = itemLength;
  }

  public int getItemLength() {
    return itemLength;
  }

  public void setItemLength(int itemLength) {
    this.itemLength = itemLength;
  }

  @Override
  public void reset() {
  }


  @Override
  public boolean filterRowKey(byte[] buffer, int offset, int length) {
    return false;
  }


  @Override
  public boolean filterAllRemaining() {
    return false;
  }

  @Override
  public ReturnCode filterKeyValue(Cell cell) throws IOException {
    return ReturnCode.INCLUDE;
  }


  @Override
  public Cell transformCell(Cell v) throws IOException {
    // A shallow-copy builder references the original row, family and qualifier arrays rather than
    // copying them.
    ExtendedCellBuilder builder = ExtendedCellBuilderFactory.create(CellBuilderType.SHALLOW_COPY);
    builder.setRow(v.getRowArray(), v.getRowOffset(), v.getRowLength());
    builder.setFamily(v.getFamilyArray(), v.getFamilyOffset(), v.getFamilyLength());
    builder.setQualifier(v.getQualifierArray(), v.getQualifierOffset(), v.getQualifierLength());
    builder.setTimestamp(v.getTimestamp());
    builder.setType(v.getType());
    // Integer division truncates, so a 62-byte value with itemLength 6 yields 10 and the two
    // leftover bytes are ignored.
    builder.setValue(Bytes.toBytes(v.getValueLength()/itemLength));
    return builder.build();
  }

  @Override
  public boolean hasFilterRow() {
    return false;
  }

  @Override
  public boolean filterRow() {
    return false;
  }

  public static Filter createFilterFromArguments(ArrayList<byte []> filterArguments) {
    // With no arguments the item length stays 1, so the count equals the value length in bytes.
    if(filterArguments.isEmpty()) {
      return new CountItemsFilter();
    }
    // The first argument is read as decimal text, and a non-numeric argument throws
    // NumberFormatException.
    int itemLength = Integer.parseInt(new String(filterArguments.get(0)));
    return new CountItemsFilter(itemLength);
  }

  @Override
  public byte[] toByteArray() throws IOException {
    return Bytes.toBytes(itemLength);
  }

  public static Filter parseFrom(final byte [] pbBytes)
  throws DeserializationException {
    try {
      // Reads the 4-byte int written by toByteArray.
      return new CountItemsFilter(Bytes.toInt(pbBytes));
    } catch(Exception e) {
      throw new DeserializationException(e);
    }
  }
}
