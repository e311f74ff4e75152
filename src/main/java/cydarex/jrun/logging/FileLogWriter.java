package cydarex.jrun.logging;

import cydarex.jrun.util.PropertiesUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * FileName: FileLogWriter.java
 *
 * This implementation writes LogEvents to files.
 **/

public class FileLogWriter implements LogEventListener {





   private String filename; // dynamic var filename

   private String currentFilename; // current file name value

   private int rotationSize; // how big do our files get?
   private int rotationFiles;
   private boolean autoclose; // should we autoclose is general?

   private String newline;

   private int newlineLen;
   PrintWriter out;
   Properties props;
   boolean logEnabled = true;

   String headings[];

   long lastClose; // when did we last close.

   long closeIntervalSeconds = 60 * 10; // 10 minutes

   String logEventFormat;

   /**
    * Runs under the lock in logEvent. It reopens, rotates or periodically reopens the file before
    * each write.
    */
   protected void checkForRotation(LogEvent evt) {


      if (!logEnabled) {
         return;
      }

      String key = "filename"; // the property to expand in the filename

           // build a new filename.
      String newFilename = PropertiesUtil.expandDynamicVariables(
              props, key, evt.getTimestamp(), evt.getVariables());
      // if default was used.
      if ( newFilename == null ) {
         newFilename = "jrun.log";
      }




      // if the value of key/filename is not equivalent to previous
      // value of filename
      if ( !currentFilename.equals ( newFilename )  ) {
         if (out != null) {
            out.close();
            lastClose = System.currentTimeMillis();
         }
         out = openFile(newFilename);
      }



      if ( rotationSize > 0 ) {

         //reopen the file here, bump everyone down the line in rotate loop
         boolean rotationNeeded = false;

         // This estimate counts characters of toString(), not bytes of the formatted line, so the
         // size limit is approximate.
         int sz = evt.toString().length();

         try {
            long currentSize = (new File(currentFilename)).length();
            // With rotationsize "10k" (10240), a 10200-character file plus a 50-character event
            // triggers rotation.
            if ( currentSize + sz + newlineLen > rotationSize ) {
               rotationNeeded = true;
            }
         } catch (Exception e) {
         }

         if (rotationNeeded) {
            // before rotating, ensure that
            // if rotationFiles = 5, the 5th file is deleted
            removeFile(getRotationName(currentFilename, rotationFiles));

            for (int j = rotationFiles -1; j > 0; j--) {
               renameFile(getRotationName(currentFilename,j),
                          getRotationName(currentFilename,j+1));
            }
            // close the file before renaming
            if (out != null) {
               // The file is closed before it is renamed to the _1 name.
               out.close();
               lastClose = System.currentTimeMillis();
            }
            renameFile(currentFilename, getRotationName(currentFilename,1));
            out = openFile(currentFilename);

         }
      }

      // check for closing...
      if ( !autoclose ) {
         // Without autoclose the file is closed and reopened at most once per closeIntervalSeconds
         // (600 s), and only when an event arrives.
         long now = System.currentTimeMillis();
         long howLong = now - lastClose;
         if ( howLong/1000 > closeIntervalSeconds ) {
            if ( out != null ) {
               out.close();
               out = openFile(currentFilename);
            }
            lastClose = System.currentTimeMillis();
         }
      }

      // Reopens the file after autoclose or a failed open left out null.
      if ( out == null ) {
         out = openFile ( currentFilename );
      }
   }



   /**
    * Closes and reopens the file rather than flushing it, and resets the close timer.
    */
   public void flush() {
      if (out != null ) {
         out.close();
         out = openFile(currentFilename);
      }
      lastClose = System.currentTimeMillis();
   }

   protected String getProperty(Properties props, String key) {

      // A key with the PropertiesUtil.DYNAMIC suffix takes precedence over the plain key.
      String tmp = props.getProperty(key + PropertiesUtil.DYNAMIC);
      if ( tmp == null ) {
         tmp = props.getProperty(key);
      }

      return tmp;
   }

   /**
    * "logs/jrun.log" with index 2 gives "logs/jrun_2.log". A name with no dot, or only a leading
    * dot, gets "_2" appended.
    */
   private String getRotationName(String filename, int inx) {
      int lastDot = filename.lastIndexOf (".");
      String newFile;
      if (lastDot > 0) newFile = filename.substring(0,lastDot) + "_" + inx
                                 + filename.substring(lastDot);
      else
         newFile = filename + "_" + inx;

      return newFile;
   }


   /**
    * This initializes the service.
    */
   public void init(Properties props) {

      // Grab the relevant properties and store them...
      this.props = props;

      // which line separator to use?
      newline = System.getProperty("line.separator");
      if ( newline != null ) {
         newlineLen = newline.length();
      }

      filename = props.getProperty("filename");

      // if no filename specified, use jrun.log
      if (filename == null) 
         filename = "jrun.log";

      try {
         int multiplier = 1;

         String stmp   = props.getProperty("rotationsize");

         // "2M" gives 2 * 1048576 = 2097152. A missing or non-numeric value gives -1, which
         // disables rotation.
         if ( stmp.endsWith("k") || stmp.endsWith("K")) {
            multiplier = 1024;
            stmp = stmp.substring(0,stmp.length()-1);
         } else if (stmp.endsWith("m") || stmp.endsWith("M")) {
            multiplier = 1024 * 1024;
            stmp = stmp.substring(0,stmp.length()-1);
         }

         rotationSize = Integer.parseInt(stmp) * multiplier;

      } catch ( Exception e ) {
         rotationSize = -1;
      }

      try {
        rotationFiles = Integer.parseInt(props.getProperty("rotationfiles"));
      } catch (Exception e) {
        // Used when the property is missing or is not a number.
        rotationFiles = 9; // default
      }

      String tmp = props.getProperty("autoclose");
      if ( tmp != null ) {
         // Only the exact lowercase "true" enables autoclose.
         if ( tmp.equals ("true") ) {
            autoclose = true;
         }
      }

      // check for format
      logEventFormat = getProperty(props, "format");
      tmp = props.getProperty("format$jrun$dynamic");
      if ( logEventFormat == null ) {
         logEventFormat = LoggingService.getDefaultLogEventFormat();
      }

      // Headers
      tmp = getProperty(props, "heading");
      // A single "heading" takes precedence over heading.line1..N. The numbered list stops at the
      // first gap: line1, line2, line4 yields two lines.
      if ( tmp == null ) {
         // check for heading.lineN
         Vector tmpV = new Vector();
         int inx = 1;
         String t;
         while ((t = getProperty(props, ("heading.line" + inx++))) != null) {
            tmpV.addElement(t);
         }
         if ( tmpV.size() > 0 ) {
            headings = new String[tmpV.size()];
            for ( int i = 0; i < tmpV.size(); i++ ) {
               headings[i] = (String)tmpV.elementAt(i);
            }
         }
      } else {
         headings = new String[1];
         headings[0] = tmp;
      }



      lastClose = System.currentTimeMillis();
      // Must be non-null because checkForRotation calls equals on it.
      currentFilename = "";
   }

   public void logEvent(LogEvent le) {

      try {

         synchronized ( this ) {

            // always check to see if we are ready
            // to rotate or flip files
            checkForRotation (le);

            // logging disabled or no file open,
            // do not try this again.
            if (!logEnabled || out == null ) {
               // Once logging is disabled, checkForRotation returns early, so out stays null and
               // every later event ends here.
               return;
            }



            // Write message to file.
            out.println(le.format(logEventFormat));
            // if autoclose, flush to file and close.
            if (autoclose) {
               // The next event reopens the file through the null check at the end of
               // checkForRotation.
               out.close();
               out = null;
            }
         }
      } catch (Exception e) {
         // if we get an error here, just never try again.
         logEnabled = false;
         // Any failure turns this writer off permanently; nothing re-enables logEnabled.
         out = null;
         e.printStackTrace(System.err);
      }
   }


   /**
    * Opens the given file for appending, writing the headings
    * if the file is new or empty.
    */
   protected PrintWriter openFile ( String eventFilename ) {

      PrintWriter out = null;
      try {
         boolean emitHeaders = false;
         // check for headers to see if we should write them.
         if ( headings != null ) {
            File tmpFile = new File(eventFilename);
            // Headings go only into a missing or empty file, so reopening an existing log does not
            // repeat them.
            if ( !tmpFile.exists() || tmpFile.length() == 0 ) {
               emitHeaders = true;
            }
         }

         // Opened in append mode with autoflush, so each println reaches the file.
         FileOutputStream fos = new FileOutputStream( eventFilename, true );
         out = new PrintWriter(fos, true);

         // if we should write headers, write out the headers
         if ( emitHeaders ) {
            Date now = new Date();
            for ( int i = 0; i < headings.length; i++ ) {
               out.println
                  (PropertiesUtil.expandDynamicVariables(headings[i], now, null));
            }
         }
         // Set only on success; after a failed open the name differs on the next event, so opening
         // is retried.
         currentFilename = eventFilename;
      } catch (FileNotFoundException e) {
         // see if we need to create the dir first
         File target2 = new File(eventFilename);
         // Creates missing parent directories and retries once. The retry cannot recurse again
         // here because the directories now exist.
         String dir = target2.getParent();
         if (dir != null) {
            File subdir = new File(dir);
            if (!subdir.exists()) {
               if (subdir.mkdirs()) {
                  out = openFile(eventFilename);
               } else {
                  e.printStackTrace(System.err);
               }
            } else {
               e.printStackTrace(System.err);
            }
         } else {
            e.printStackTrace(System.err);
         }
      } catch (Exception e) {
         e.printStackTrace(System.err);
      }

      return out;
   }

   /**
    * Failures give false rather than an exception. Rotation ignores the result.
    */
   protected boolean removeFile (String eventFilename) {

      boolean removed = false;
      try {
         removed = new File(eventFilename).delete();
      } catch (Exception e){}

      return removed;
   }

   protected boolean renameFile(String oldname, String newname) {

      boolean renamed = false;
      try {
         File newFile = new File(newname);
         File oldFile = new File(oldname);
         renamed = oldFile.renameTo(newFile);
      } catch (Exception e) {
      }
      return renamed;

   }


}
