/*
 * Runs the custom HBase filters inside a mini cluster on one table whose family uses FAST_DIFF
 * encoding. The table holds two rows, each with a "docs" cell of 6-byte items and one "kw:" cell.
 * scan() turns each returned cell into "row/qualifier@ts=value", so every test compares plain
 * strings. The docs() helper builds the expected form of a docs cell.
 */
package com.qualavo.trendmap.hbase.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.ParseFilter;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each filter as a region server applies it: serialized by the client, rebuilt by parseFrom in the
 * mini cluster's region server, and run over a scan.
 */
public class FilterScanTest {
  /**
   * One cluster serves all tests and is started and stopped once for the class.
   */
  private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();
  private static final TableName TABLE = TableName.valueOf("t");
  private static final byte[] F = Bytes.toBytes("f");
  private static final byte[] DOCS = Bytes.toBytes("docs");
  private static Table table;

  @BeforeClass
  public static void startCluster() throws Exception {
    UTIL.startMiniCluster();
    // once flushed, an encoded block gives cells whose row, family and qualifier lie apart from the value
    table = UTIL.createTable(TableDescriptorBuilder.newBuilder(TABLE).setColumnFamily(ColumnFamilyDescriptorBuilder
        .newBuilder(F).setDataBlockEncoding(DataBlockEncoding.FAST_DIFF).build()).build(), null);
    // rowA holds three items with frequencies 5, 12 and 4; rowB holds one item with frequency 3.
    put("rowA", "docs", 100, Bytes.add(item(1, 5), item(2, 12), item(3, 4)));
    put("rowA", "kw:apple", 200, Bytes.toBytes("x"));
    put("rowB", "docs", 100, item(4, 3));
    put("rowB", "kw:pear", 300, Bytes.toBytes("y"));
  }

  @AfterClass
  public static void stopCluster() throws Exception {
    UTIL.shutdownMiniCluster();
  }

  /** A 6-byte document-id item whose last byte holds the frequency. */
  private static byte[] item(int id, int frequency) {
    return new byte[] { 0, 0, 0, 0, (byte) id, (byte) frequency };
  }

  private static void put(String row, String qualifier, long ts, byte[] value) throws IOException {
    table.put(new Put(Bytes.toBytes(row)).addColumn(F, Bytes.toBytes(qualifier), ts, value));
  }

  private static List<String> scan(Filter filter, byte[]... qualifiers) throws IOException {
    Scan scan = new Scan().setFilter(filter);
    for (byte[] qualifier : qualifiers) {
      // With columns given, only those cells reach the filter; without any, a scan covers every
      // cell of the family.
      scan.addColumn(F, qualifier);
    }
    List<String> cells = new ArrayList<>();
    try (ResultScanner scanner = table.getScanner(scan)) {
      for (Result result : scanner) {
        for (Cell cell : result.rawCells()) {
          cells.add(Bytes.toString(CellUtil.cloneRow(cell)) + "/" + Bytes.toString(CellUtil.cloneQualifier(cell))
              + "@" + cell.getTimestamp() + "=" + Bytes.toStringBinary(CellUtil.cloneValue(cell)));
        }
      }
    }
    return cells;
  }

  private static String docs(String row, byte[] value) {
    return row + "/docs@100=" + Bytes.toStringBinary(value);
  }

  @Test
  public void countItemsFilterCountsItems() throws Exception {
    List<String> expected = Arrays.asList(docs("rowA", Bytes.toBytes(3)), docs("rowB", Bytes.toBytes(1)));
    // With a 6-byte item size, rowA's 18-byte value counts 3 items and rowB's counts 1; the value
    // comes back as the count's 4-byte int.
    assertEquals(expected, scan(new CountItemsFilter(6), DOCS));

    // Registering the name lets the filter language build the same filter from text, which must
    // give the same cells.
    ParseFilter.registerFilter("CountItemsFilter", CountItemsFilter.class.getName());
    assertEquals(expected, scan(new ParseFilter().parseFilterString("CountItemsFilter(6)"), DOCS));
  }

  @Test
  public void documentListAndContainsQualifierBeforeAndAfterFlush() throws Exception {
    DocumentListFilter documents = new DocumentListFilter();
    // Keeps items whose frequency lies from 4 to 10: rowA keeps items 1 (5) and 3 (4) and drops
    // item 2 (12). rowB's only item has frequency 3, so its value becomes empty.
    documents.setBodyGE(4);
    documents.setBodyLE(10);
    // From offset 3, "kw:apple" reads "apple" and passes against "ap", while "kw:pear" does not.
    // The whole of rowA is kept, and none of rowB.
    Filter apple = new ContainsQualifierRowFilter(new BinaryRangeComparator(3, Bytes.toBytes("ap")));
    for (int pass = 0; pass < 2; pass++) {
      assertEquals(Arrays.asList(docs("rowA", Bytes.add(item(1, 5), item(3, 4))), docs("rowB", new byte[0])),
          scan(documents, DOCS));
      assertEquals(Arrays.asList(docs("rowA", Bytes.add(item(1, 5), item(2, 12), item(3, 4))), "rowA/kw:apple@200=x"),
          scan(apple));
      // The first pass reads cells from memory and the second reads them from the flushed, encoded
      // file; both must give the same result.
      UTIL.flush(TABLE);
    }
  }

  @Test
  public void matchOneRowFilterKeepsRowsInItsSet() throws Exception {
    // With offset 3, the keys "rowA" and "rowB" compare as "A" and "B", so only rowB is in the
    // set.
    MatchOneRowFilter filter = new MatchOneRowFilter(3, Arrays.asList(new ImmutableBytesWritable(Bytes.toBytes("B"))));
    assertEquals(Arrays.asList(docs("rowB", item(4, 3)), "rowB/kw:pear@300=y"), scan(filter));
    // a key no longer than the offset is dropped
    assertTrue(new MatchOneRowFilter(4, Arrays.asList(new ImmutableBytesWritable(new byte[0]))).filterRowKey(Bytes.toBytes("rowA"), 0, 4));
    MatchOneRowFilter.main(new String[0]);
  }

  @Test
  public void timeRangeKeyValueFilterKeepsMinUpToMax() throws Exception {
    assertEquals(Arrays.asList(docs("rowA", Bytes.add(item(1, 5), item(2, 12), item(3, 4))), "rowA/kw:apple@200=x",
        docs("rowB", item(4, 3))), scan(new TimeRangeKeyValueFilter(100, 300)));
    try {
      // The constructor refuses a range whose max is below its min.
      new TimeRangeKeyValueFilter(300, 100);
      fail("max below min");
    } catch (IOException expected) {
    }
  }

  @Test
  public void parseFromRefusesTooFewBytes() throws Exception {
    // Too short for any of the six serialized forms, so each parseFrom must throw
    // DeserializationException.
    byte[] two = new byte[2];
    List<ThrowingParse> parsers = Arrays.asList(CountItemsFilter::parseFrom, DocumentListFilter::parseFrom,
        MatchOneRowFilter::parseFrom, TimeRangeKeyValueFilter::parseFrom, ContainsQualifierRowFilter::parseFrom,
        BinaryRangeComparator::parseFrom);
    for (ThrowingParse parser : parsers) {
      try {
        parser.parse(two);
        fail("parsed two bytes");
      } catch (DeserializationException expected) {
      }
    }
    try {
      // Two longs, 300 then 100, are enough bytes, but parsing must still refuse a max below the
      // min.
      TimeRangeKeyValueFilter.parseFrom(Bytes.add(Bytes.toBytes(300L), Bytes.toBytes(100L)));
      fail("max below min");
    } catch (DeserializationException expected) {
    }
  }

  interface ThrowingParse {
    Object parse(byte[] bytes) throws DeserializationException;
  }
}
