/*
 * JUnit tests for cfx_Excel2Query: each test writes a temporary .xls workbook through book, runs
 * the tag through run, then checks the column names, row count and cell strings. run passes a
 * DebugRequest built from attribute pairs and an anonymous Response that stores the added
 * DebugQuery in the query field and any variables in the variables map. Tests read those fields
 * after run, so each check sees only the latest run's output.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.allaire.cfx.DebugQuery;
import com.allaire.cfx.DebugRequest;
import com.allaire.cfx.Query;
import com.allaire.cfx.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import javax.script.ScriptEngineManager;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

public class cfx_Excel2QueryTest
{
  private Query query;
  /**
   * Filled by setVariable; the COLUMNLIST test reads the name it asked for.
   */
  private Map<String, String> variables = new HashMap<String, String>();

  @BeforeClass
  public static void startEngine()
  {
    // DebugQuery needs a running CFML engine
    new ScriptEngineManager().getEngineByName("CFML");
  }

  // writes a workbook of one sheet a rows array; a null row is left out, a null cell is blank,
  // a String starting with "=" is a formula and a Date gets a date format
  private static String book( Object[][]... sheets ) throws Exception
  {
    HSSFWorkbook workBook = new HSSFWorkbook();
    HSSFCellStyle dateStyle = workBook.createCellStyle();
    // Without this date format the cell stores only a serial number, which is what the NODATES
    // test expects to get back.
    dateStyle.setDataFormat((short) 14);
    for( int s = 0; s < sheets.length; s++ )
    {
      HSSFSheet sheet = workBook.createSheet("Sheet" + (s + 1));
      for( int r = 0; r < sheets[s].length; r++ )
      {
        // A null row creates no HSSFRow, leaving a gap in the sheet; the header test uses this to
        // place its header at index 2.
        if( sheets[s][r] == null ) continue;
        HSSFRow row = sheet.createRow(r);
        for( int c = 0; c < sheets[s][r].length; c++ )
        {
          Object value = sheets[s][r][c];
          // Every cell is created, even for null, so a null value still leaves a blank cell that
          // widens the row.
          HSSFCell cell = row.createCell(c);
          if( value instanceof Double ) cell.setCellValue((Double) value);
          else if( value instanceof Boolean ) cell.setCellValue((Boolean) value);
          else if( value instanceof Date ) { cell.setCellValue((Date) value); cell.setCellStyle(dateStyle); }
          else if( value instanceof String && ((String) value).startsWith("=") ) cell.setCellFormula(((String) value).substring(1));
          else if( value instanceof String ) cell.setCellValue((String) value);
        }
      }
    }
    File file = File.createTempFile("book", ".xls");
    // The file is removed only when the JVM exits, so each test's workbook stays readable for its
    // whole run.
    file.deleteOnExit();
    FileOutputStream out = new FileOutputStream(file);
    workBook.write(out);
    out.close();
    return file.getPath();
  }

  // one row a number, from 1 to count
  private static Object[][] numbers( int count )
  {
    Object[][] rows = new Object[count][];
    // The cast makes each value a Double; book stores a number only for Double, so an Integer
    // would be left blank.
    for( int i = 0; i < count; i++ ) rows[i] = new Object[] { (double) (i + 1) };
    return rows;
  }

  // runs the tag as a page does, with the attributes given as name, value pairs
  private Query run( String... attributes ) throws Exception
  {
    Hashtable<String, String> attributeTable = new Hashtable<String, String>();
    // Attributes must come in name, value pairs; an odd count throws
    // ArrayIndexOutOfBoundsException.
    for( int i = 0; i < attributes.length; i += 2 ) attributeTable.put(attributes[i], attributes[i + 1]);
    new cfx_Excel2Query().processRequest(new DebugRequest(attributeTable), new Response()
    {
      // Assigning the field and returning the same object lets the test read the DebugQuery that
      // the tag fills.
      public Query addQuery( String name, String[] columns ) { return query = new DebugQuery(name, columns); }
      public void setVariable( String name, String value ) { variables.put(name, value); }
      public void write( String output ) {}
      public void writeDebug( String output ) {}
    });
    // If the tag never calls addQuery, this returns whatever query already held, which is null in
    // a fresh test instance.
    return query;
  }

  private static String[] row( Query query, int row )
  {
    String[] cells = new String[query.getColumns().length];
    // getData is 1-based in both row and column, hence i + 1.
    for( int i = 0; i < cells.length; i++ ) cells[i] = query.getData(row, i + 1);
    return cells;
  }

  private static String[] column( Query query )
  {
    String[] cells = new String[query.getRowCount()];
    for( int i = 0; i < cells.length; i++ ) cells[i] = query.getData(i + 1, 1);
    return cells;
  }

  @Test
  public void convertsASheetIntoAQuery() throws Exception
  {
    Date date = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse("03/04/2021 05:06:07");
    Object[][] rows = numbers(12);
    rows[0] = new Object[] { 3.0, 0.25, "text", date, "=A1+B1", true, false, null };
    // The ninth value falls past the eight columns the first row sets, so it is dropped from the
    // query.
    rows[1] = new Object[] { 2.0, null, null, null, null, null, null, null, "past the columns" };
    Query query = run("file", book(rows), "r_qResults", "q");
    assertArrayEquals(new String[] { "column1", "column2", "column3", "column4", "column5", "column6", "column7", "column8" }, query.getColumns());
    // A formula cell yields its formula text rather than its result, booleans come back upper
    // case, and the null cell is empty.
    assertArrayEquals(new String[] { "3", "0.25", "text", "03/04/2021 05:06:07", "A1+B1", "TRUE", "FALSE", "" }, row(query, 1));
    assertArrayEquals(new String[] { "2", "", "", "", "", "", "", "" }, row(query, 2));
    assertArrayEquals(new String[] { "3", "", "", "", "", "", "", "" }, row(query, 3));
    // Twelve rows are written but ten come back, so without MAXROWS the tag stops at ten rows,
    // unlike MAXROWS 0 below.
    assertEquals(10, query.getRowCount());
  }

  @Test
  public void longNamesArePaddedToThreeDigitsWhenTheFlagIsOn() throws Exception
  {
    String file = book(new Object[][] { { 1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0, 10.0 } });
    // Attribute names match in any case, and "TRUE" turns the flag on; with ten columns the last
    // name is column010.
    assertEquals("column001", run("FILE", file, "R_QRESULTS", "q", "longNames", "TRUE").getColumns()[0]);
    assertEquals("column010", query.getColumns()[9]);
    // "on" is not taken as true, so names stay unpadded.
    assertEquals("column1", run("FILE", file, "R_QRESULTS", "q", "LONGNAMES", "on").getColumns()[0]);
  }

  @Test
  public void firstRowIsHeaderNamesTheColumns() throws Exception
  {
    String file = book(new Object[][] { { 1.5, "a b#,.\\/-$", "" }, { 1.0, "x", "y" } });
    Query query = run("FILE", file, "R_QRESULTS", "q", "FIRSTROWISHEADER", "yes");
    // The header 1.5 becomes "1_5", each of the eight characters space, #, comma, period,
    // backslash, slash, minus and dollar becomes an underscore, and an empty header falls back to
    // column3.
    assertArrayEquals(new String[] { "1_5", "a_b_______", "column3" }, query.getColumns());
    assertEquals(1, query.getRowCount());
    assertArrayEquals(new String[] { "1", "x", "y" }, row(query, 1));
  }

  @Test
  public void theHeaderRowIsNotADataRowWhereverItStands() throws Exception
  {
    // The two null rows mean the first existing row is the header, so only the two rows after it
    // are data.
    String file = book(new Object[][] { null, null, { 1.5, "a b/c" }, { 3.0, "x" }, { 4.0, "y" } });
    Query query = run("FILE", file, "R_QRESULTS", "q", "FIRSTROWISHEADER", "1");
    assertArrayEquals(new String[] { "1_5", "a_b_c" }, query.getColumns());
    assertArrayEquals(new String[] { "3", "x" }, row(query, 1));
    assertEquals(2, query.getRowCount());
  }

  @Test
  public void dateFormatFormatsDateCells() throws Exception
  {
    Date date = new SimpleDateFormat("yyyy-MM-dd").parse("2021-03-04");
    Query query = run("FILE", book(new Object[][] { { date } }), "R_QRESULTS", "q", "DATEFORMAT", "yyyy-MM-dd");
    assertEquals("2021-03-04", query.getData(1, 1));
  }

  @Test
  public void noDatesGivesTheSerialNumber() throws Exception
  {
    // The date is parsed in local time and expected back as 25569.5, that is, half a day past day
    // 25569.
    Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("1970-01-01 12:00");
    Query query = run("FILE", book(new Object[][] { { date } }), "R_QRESULTS", "q", "NODATES", "true");
    assertEquals("25569.5", query.getData(1, 1));
  }

  @Test
  public void startRowSkipsTheRowsBeforeIt() throws Exception
  {
    // STARTROW is 1-based: 3 keeps rows 3 to 5.
    Query query = run("FILE", book(numbers(5)), "R_QRESULTS", "q", "STARTROW", "3");
    assertArrayEquals(new String[] { "3", "4", "5" }, column(query));
  }

  @Test
  public void maxRowsLimitsTheRowsAndZeroMeansNoLimit() throws Exception
  {
    String file = book(numbers(12));
    assertArrayEquals(new String[] { "1", "2" }, column(run("FILE", file, "R_QRESULTS", "q", "MAXROWS", "2")));
    assertEquals(12, run("FILE", file, "R_QRESULTS", "q", "MAXROWS", "0").getRowCount());
  }

  @Test
  public void sheetNumAndSheetNamePickTheSheet() throws Exception
  {
    String file = book(new Object[][] { { "first" } }, new Object[][] { { "second" } }, new Object[][] { { "third" } });
    // SHEET_NUM counts from 1, and SHEET_NAME matches the names book gives with createSheet.
    assertEquals("second", run("FILE", file, "R_QRESULTS", "q", "SHEET_NUM", "2").getData(1, 1));
    assertEquals("third", run("FILE", file, "R_QRESULTS", "q", "SHEET_NAME", "Sheet3").getData(1, 1));
  }

  @Test
  public void columnListSetsTheListOfColumnNames() throws Exception
  {
    run("FILE", book(new Object[][] { { 1.0, 2.0, 3.0 } }), "R_QRESULTS", "q", "COLUMNLIST", "cols");
    // The names are joined by commas with no spaces.
    assertEquals("column1,column2,column3", variables.get("cols"));
  }

  @Test
  public void badAttributesStopTheTag() throws Exception
  {
    String file = book(numbers(1));
    // An unknown attribute is reported with its name in upper case.
    assertEquals("UNKNOWN ATTRIBUTE: BOGUS", failure("FILE", file, "R_QRESULTS", "q", "bogus", "1"));
    assertEquals("Missing attribute: The attribute 'FILE' is required.  It is the location of the file to convert", failure("R_QRESULTS", "q"));
    // Only the start of this message is checked.
    assertEquals(true, failure("FILE", file).startsWith("Missing attribute: The attribute 'r_qResults' is required."));
  }

  /**
   * Turns a run into a string, the exception's message or "no error", so tests can compare
   * failures with assertEquals.
   */
  private String failure( String... attributes )
  {
    try
    {
      run(attributes);
      return "no error";
    }
    catch( Exception e )
    {
      return e.getMessage();
    }
  }
}
