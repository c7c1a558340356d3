/*
 * Keeps a whole row only if at least one of its cells has a non-empty qualifier that the
 * comparator finds equal. Every cell passes filterKeyValue, which records a match in hasQualifier,
 * and filterRow then drops the row if no match was seen. reset clears both flags between rows, so
 * the flags hold state for one row at a time.
 */
package com.qualavo.trendmap.hbase.filter;

import java.io.IOException;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.filter.ByteArrayComparable;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.shaded.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.shaded.protobuf.generated.ComparatorProtos;

public class ContainsQualifierRowFilter extends CompareFilter {
  private boolean filterOutRow = false;
  private boolean hasQualifier = false;

  public ContainsQualifierRowFilter(ByteArrayComparable qualifierComparator) {
    // The operator is fixed to EQUAL, so only the comparator is serialized and parseFrom restores
    // EQUAL.
    super(CompareOp.EQUAL, qualifierComparator);
  }

  @Override
  public void reset() {
    filterOutRow = false;
    hasQualifier = false;
  }

  @Override
  public ReturnCode filterKeyValue(Cell v) throws IOException {
    int qualifierLength = v.getQualifierLength();
    // Once one cell matches, later cells of the row are not compared.
    if (!hasQualifier) {
      if (qualifierLength > 0)
        // compareQualifier returns false when the qualifier matches
        if (!compareQualifier(this.getCompareOperator(), this.getComparator(), v)) {
          hasQualifier = true;
        }
    }

    return ReturnCode.INCLUDE;
  }

  @Override
  public boolean filterRowKey(byte[] data, int offset, int length) {
    // filterOutRow is only set in filterRow and reset clears it, so this returns the flag from the
    // last filterRow call, if any.
    return filterOutRow;
  }

  @Override
  public boolean filterRow() {
    // The decision needs every cell of the row to have been seen, which is why it is made here
    // rather than per cell.
    if (!hasQualifier)
      filterOutRow = true;
    return filterOutRow;
  }

  @Override
  public byte[] toByteArray() throws IOException {
    return ProtobufUtil.toComparator(getComparator()).toByteArray();
  }

  public static Filter parseFrom(final byte[] pbBytes)
  throws DeserializationException {
    try {
      return new ContainsQualifierRowFilter(ProtobufUtil.toComparator(ComparatorProtos.Comparator.parseFrom(pbBytes)));
    } catch (Exception e) {
      throw new DeserializationException(e);
    }
  }
}
