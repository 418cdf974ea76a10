import com.allaire.cfx.CustomTag;
import com.allaire.cfx.Query;
import com.allaire.cfx.Request;
import com.allaire.cfx.Response;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class cfx_Excel2Query implements CustomTag
{
  public void processRequest( Request request, Response response )
    throws Exception
  {
    // initialize some misc. variables
    String disclaimer = "DISCLAIMER!!! Please do not decompile this class file.  If you are reading this, then you have already done so.  In order to keep providing quality CF tags to you, we need you to be a responsible enduser. Thanks!";
    String DateFormat = "MM/dd/yyyy HH:mm:ss";
    int StartRow = 1;
    int MaxRows = 10;
    boolean NoDates = false;
    boolean firstRowIsHeader = false;
    boolean LongNames = false;
    String sTemp = "";

    // get a list of the attributes passed in
    String[] attrList = request.getAttributeList();
    for( int i = 0; i < attrList.length; i++ )
    {
      // init var
      int attrOK = 0;
      // Upper-casing makes the name check case-insensitive, so any attribute not in this list
      // stops the tag before the file is opened.
      sTemp = attrList[i].toUpperCase();

      // is this a valid attr?
      if (sTemp.equals("DATEFORMAT") || 
         sTemp.equals("LONGNAMES") || 
         sTemp.equals("MAXROWS") || 
         sTemp.equals("STARTROW") ||
         sTemp.equals("FILE") || 
         sTemp.equals("NODATES") || 
         sTemp.equals("COLUMNLIST") || 
         sTemp.equals("R_QRESULTS") || 
         sTemp.equals("SHEET_NUM") || 
         sTemp.equals("SHEET_NAME") || 
         sTemp.equals("FIRSTROWISHEADER"))
      {
        attrOK = 1;
      }

      // is this attr valid?
      if (attrOK == 0)
      {
        // error out
        throw new Exception("UNKNOWN ATTRIBUTE: " + sTemp);
      }
    }

    // did the user provide a REQUIRED file location
    if( !request.attributeExists("FILE") )
    {
      // they did not, error out
      throw new Exception("Missing attribute: The attribute 'FILE' is required.  It is the location of the file to convert");
    }

    // Can they please pass in r_qResults
    if( !request.attributeExists("r_qResults") )
    {
      // they did not, error out
      throw new Exception("Missing attribute: The attribute 'r_qResults' is required.  This is the variable that the resulting query will be stored to.");
    }

    
    // did the user specify long names?
    if( request.attributeExists("LONGNAMES") )
    {
      // determine what they specified
      if( (request.getAttribute("LONGNAMES").equals("1")) || (request.getAttribute("LONGNAMES").toUpperCase().equals("YES")) || (request.getAttribute("LONGNAMES").toUpperCase().equals("TRUE")) )
      {
        // Only "1", "yes" or "true" (any case) turn a flag on. Any other value leaves it false,
        // and the NODATES and firstRowIsHeader checks follow the same rule.
        LongNames = true;
      } 
    }

    // did the user specify a row to start at
    if( request.attributeExists("STARTROW") )
    {
      // they did, so use that (1-based)
      StartRow = request.getIntAttribute("STARTROW");
    }

    // did the user specify a maximum number of rows
    if( request.attributeExists("MAXROWS") )
    {
      // they did, so use that (0 or less: no limit)
      MaxRows = request.getIntAttribute("MAXROWS");
    }

    // did the user specify a date format to use
    if( request.attributeExists("DATEFORMAT") )
    {
      // they did, so use that
      DateFormat = request.getAttribute("DATEFORMAT");
    }

    // do they want to use any date fields?
    if( request.attributeExists("NODATES") )
    {
      // they did, so use that
      if( (request.getAttribute("NODATES").equals("1")) || (request.getAttribute("NODATES").toUpperCase().equals("YES")) || (request.getAttribute("NODATES").toUpperCase().equals("TRUE")) )
      {
        NoDates = true;
      } 
    }

    // do they want to use first non-empty row as header?
    if( request.attributeExists("firstRowIsHeader") )
    {
      // they did, so use that
      if( (request.getAttribute("firstRowIsHeader").equals("1")) || (request.getAttribute("firstRowIsHeader").toUpperCase().equals("YES")) || (request.getAttribute("firstRowIsHeader").toUpperCase().equals("TRUE")) )
      {
        firstRowIsHeader = true;
      } 
    }

    // get the file
    String sTargetFile = request.getAttribute("FILE");

    // load up the file (read xls workbook)
    InputStream targetFileInputStream = new FileInputStream( sTargetFile );
    // POIFSFileSystem parses the OLE2 container of a binary .xls workbook, which HSSFWorkbook then
    // reads.
    POIFSFileSystem fs = new POIFSFileSystem( targetFileInputStream );
    HSSFWorkbook excelWorkBook = new HSSFWorkbook( fs );
    HSSFSheet excelSheet = excelWorkBook.getSheetAt(0);

    // did the user specify a sheet by number (1-based) or by name
    if( request.attributeExists("SHEET_NUM") )
    {
      excelSheet = excelWorkBook.getSheetAt(request.getIntAttribute("SHEET_NUM") - 1);
    }
    else if( request.attributeExists("SHEET_NAME") )
    {
      excelSheet = excelWorkBook.getSheet(request.getAttribute("SHEET_NAME"));
    }

    // get columns
    String[] columns = getColumns( excelSheet, firstRowIsHeader, LongNames );

    // did the user ask for the list of column names
    if( request.attributeExists("COLUMNLIST") )
    {
      // set it into the variable they named
      response.setVariable(request.getAttribute("COLUMNLIST"), arrayToList(columns, ","));
    }

    // process the excel data
    processExcel( DateFormat, StartRow, MaxRows, response.addQuery(request.getAttribute("R_QRESULTS"), columns), excelSheet, firstRowIsHeader, columns.length, NoDates );

    // close the file
    targetFileInputStream.close();
  }



  private String[] getColumns( HSSFSheet excelSheet, boolean firstRowIsHeader, boolean LongNames ) throws Exception
  {
    // init vars
    // This pattern gives at least one integer digit, up to 24 fraction digits, no grouping and no
    // trailing zeros, so 3.0 becomes "3" and 0.25 stays "0.25".
    DecimalFormat formater = new DecimalFormat("0.########################");
    // If no row has any cells, this one-element array is returned with a null entry.
    String[] columns = new String[1];
    boolean bDone = false;

    // iterate through the rows
    Iterator rowIter = excelSheet.rowIterator();
    while (rowIter.hasNext() && (!bDone))
    {
      // get the current row
      HSSFRow myRow = (HSSFRow) rowIter.next();

      // is there data in this row
      if( myRow.getLastCellNum() > 0 )
      {
        // initialze our columns (default to last cell)
        columns = new String[myRow.getLastCellNum()];

        // if using default column names
        for( int i = 0; i < columns.length; i++ )
        {
          // what type of names
          if( LongNames )
          {
            // use long names
            if( (i + 1) < 10 )
            {
              // Zero-padding to three digits (column007, column042, column123) keeps the names in
              // sheet order when sorted, up to column999.
              columns[i] = "column00" + (i + 1);
            }
            else if( (i + 1) < 100 )
            {
              columns[i] = "column0" + (i + 1);
            }
            else
            {
              columns[i] = "column" + (i + 1);
            }
          }
          else
          {
            // use the default name
            columns[i] = "column" + (i + 1);
          } 
        } // for each column

        bDone = true;

        // are we expecting this to be the header?
        if( myRow.getRowNum() > 0 && !firstRowIsHeader )
        {
          // no need to redo the header for first row
          return columns;
        }
      }

      if( bDone )
      {
        // did the user specify for us to use the first row as column names
        if( firstRowIsHeader )
        {
          // iterate the cell on our header row
          Iterator cellIter = myRow.cellIterator();
          while (cellIter.hasNext())
          {
            HSSFCell myCell = (HSSFCell) cellIter.next();
            switch (myCell.getCellType())
            {
              case HSSFCell.CELL_TYPE_NUMERIC: // numeric value in Excel
                // A numeric header such as 1.5 becomes "1.5", and then "1_5" after the
                // replacements below.
                columns[myCell.getCellNum()] = formater.format(myCell.getNumericCellValue());
                break;
              // An empty text cell keeps its default columnN name.
              case HSSFCell.CELL_TYPE_STRING: // the value is not numeric
                // is there any text?
                if( myCell.getStringCellValue().length() > 0 )
                {
                  // get the value, replacing spaces with underscores
                  columns[myCell.getCellNum()] = myCell.getStringCellValue().replace(' ', '_');
                }
                break;
              default: // otherwise keep the default column name
            }

            // make sure we don't have any illegal characters in our column name
            columns[myCell.getCellNum()] = columns[myCell.getCellNum()].replace('#', '_');
            columns[myCell.getCellNum()] = columns[myCell.getCellNum()].replace(',', '_');
            columns[myCell.getCellNum()] = columns[myCell.getCellNum()].replace('.', '_');
            columns[myCell.getCellNum()] = columns[myCell.getCellNum()].replace(' ', '_');
            columns[myCell.getCellNum()] = columns[myCell.getCellNum()].replace('\\', '_');
            columns[myCell.getCellNum()] = columns[myCell.getCellNum()].replace('/', '_');
            columns[myCell.getCellNum()] = columns[myCell.getCellNum()].replace('-', '_');
            columns[myCell.getCellNum()] = columns[myCell.getCellNum()].replace('$', '_');
          } // while there are cells for the row
        } // if we are to mod the header row
      }
    }

    // return
    return columns;
  }




  private void processExcel( String DateFormat, int StartRow, int MaxRows, Query qResults, HSSFSheet excelSheet, boolean firstRowIsHeader, int totalColumns, boolean NoDates )
  {
    // init vars
    DecimalFormat formater = new DecimalFormat("0.########################");
    int qRow = 0;
    boolean headerDone = !firstRowIsHeader;

    // iterate each row
    Iterator rowIter = excelSheet.rowIterator();
    while (rowIter.hasNext())
    {
      // get the excel row
      HSSFRow myRow = (HSSFRow) rowIter.next();

      //dont process before start of data
      //also dont process header row (the first row with cells) or the rows before it if flagged
      if ( (myRow.getRowNum() < (StartRow - 1)) || !headerDone )
      {
        headerDone = headerDone || (myRow.getLastCellNum() > 0);
        continue;
      }

      //stop once the query holds the row limit
      if(MaxRows > 0)
      {
        if(qRow == MaxRows)
        {
          break;
        }
      }


      //insert new row into the query
      qRow = qResults.addRow();

      //make sure all fields are set to blank string (avoid null exception)
      for ( int i = 1; i <= totalColumns; i++)
      {
        qResults.setData(qRow, i, "");
      }

      // Get ALL columns
      Iterator cellIter = myRow.cellIterator();
      while (cellIter.hasNext())
      {
        HSSFCell myCell = (HSSFCell) cellIter.next();
        //skip cells past the query's columns (the cells of the first non-empty row)
        if (myCell.getCellNum() >= totalColumns)
        {
          continue;
        }
        switch(myCell.getCellType())
        {
          case HSSFCell.CELL_TYPE_NUMERIC: // numeric value in Excel
            // Dates are found by the cell's number format. With NoDates they fall to the numeric
            // branch and show their raw serial value.
            if(HSSFDateUtil.isCellDateFormatted(myCell) && !NoDates)
            {
              // Set output to date format specified by user
              SimpleDateFormat DateFormater = new SimpleDateFormat(DateFormat);
              // Cell numbers are 0-based and query columns 1-based, hence the +1 on every setData.
              qResults.setData(qRow, myCell.getCellNum() + 1, DateFormater.format(HSSFDateUtil.getJavaDate(myCell.getNumericCellValue())));
            }
            else
            {
              qResults.setData(qRow, myCell.getCellNum() + 1, formater.format(myCell.getNumericCellValue()));
            }
            break;
          case HSSFCell.CELL_TYPE_STRING: // the value is not numeric
            qResults.setData(qRow, myCell.getCellNum() + 1, myCell.getStringCellValue());
            break;
          case HSSFCell.CELL_TYPE_FORMULA: // a cell that is a formula
            // This stores the formula text, not its computed result.
            qResults.setData(qRow, myCell.getCellNum() + 1, myCell.getCellFormula());
            break;
          case HSSFCell.CELL_TYPE_BOOLEAN: // a boolean cell
            if(myCell.getBooleanCellValue())
            {
              qResults.setData(qRow, myCell.getCellNum() + 1, "TRUE");
            }
            else
            {
              qResults.setData(qRow, myCell.getCellNum() + 1, "FALSE");
            }
            break;
          default: // otherwise set the value to be blank
            qResults.setData(qRow, myCell.getCellNum() + 1, "");
        }
      }
    }
  }


  /**
   * Joins the elements with the delimiter between them, not after the last, so {"a","b"} with ","
   * gives "a,b" and an empty array gives "".
   */
  private static String arrayToList(String[] array, String Delimeter)
  {
    // init vars
    String ReturnVal = "";

    // loop through array
    for(int i = 0; i < array.length; i++)
    {
      // add value
      ReturnVal = ReturnVal + array[i];

      // add delimeter if not last element
      if(i < (array.length - 1))
      {
        ReturnVal = ReturnVal + Delimeter;
      }
    }

    // return
    return ReturnVal;
  }
}
