package cydarex.jrun.logging;

import cydarex.jrun.Service;
import cydarex.jrun.ServiceContext;
import cydarex.jrun.util.RB;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This implementation dispatches LogEvents to other loggers
 * based on the event type and what eventTypes the destination logger
 * wants to receive.
 *
 *
 * @see LogEventListener
 * @see LogEventManager
 *
 **/
public class DispatchLogger implements LogEventListener, Service {

   /**
    * Kept so the properties given to init(Properties) stay referenced; destination loggers get
    * their own copies.
    */
   private Properties props; 

   /**
    * A list of event classes to distribute.
    **/
   private Vector eventList = new Vector();

   /**
    * The distribution list.
    **/
   private Vector eventDist = new Vector();

   /**
    * A list of destination loggers.
    **/
   private Hashtable destList = new Hashtable();

   private ServiceContext serviceContext;
   /**
    * Default constructor.
    **/
   public DispatchLogger(){

   }

   public void destroy() {
   }

   public void flush() {
      String destinationName;
      // Flushes each destination once, however many event types are routed to it.
      for (Enumeration e = destList.keys(); e.hasMoreElements();) {
         destinationName = (String)e.nextElement();
         ((LogEventListener)destList.get(destinationName)).flush();
      }
   }

   /**
    * Must run before init(Properties): destinations that are Services get this context during
    * their own setup.
    */
   public void init(ServiceContext serviceContext) {
      this.serviceContext = serviceContext;

   }

   /**
    * This initializes the eventFilters and eventDestinations
    * Hashtables with the information needed by the distributeEvent()
    * method.
    **/
   public void init(Properties props) {

      this.props = props;

      // Get list of events to distribute
      // (could be in the form myPackage.MyCustom).
      String eventTypes = props.getProperty("events");
      // The "events" and "destinations" properties are required; StringTokenizer throws on a null
      // string.
      StringTokenizer st = new StringTokenizer(eventTypes, ",");
      // Build a list of the LogEvent types to distribute.
      String typename;
      while (st.hasMoreTokens()) {
         typename = st.nextToken().trim();
         Class c = null;
         // Try to load a class named typename.
         try {
            c = Class.forName(typename);
         } catch (Throwable t) {
            System.err.println(RB.getString(this, "Logging.ErrorLoading", typename, t.toString()));
         }
         if ( c != null){
            // logEvent pairs eventList and eventDist by index, so the i-th event type goes to the
            // i-th destination.
            eventList.addElement(c);
         }
      }



      // Get the list of destinations.
      String destinations = props.getProperty("destinations");
      st = new StringTokenizer(destinations, ",");
      String destination;
      LogEventListener destinationLogger;
      // For each destination, get its class and properties.
      while (st.hasMoreTokens()) {
         destination = st.nextToken().trim();
         // Add the destinationName to the event distribution list.
         eventDist.addElement(destination);
         // If destination does NOT exist in the destList, create it.
         if (destList.get(destination) == null) {
            // Get Classname of LogEventListener for the
            // destination log file.
            String loggerClassName =
               props.getProperty(destination + ".class");
            if (loggerClassName != null) {
               loggerClassName = loggerClassName.trim();
            }
           
            try {
               // A missing ".class" property passes null here; the resulting exception is caught
               // and the destination is skipped.
               Class c = Class.forName(loggerClassName);
               destinationLogger = (LogEventListener) c.newInstance();
            } catch (Throwable t) {
               System.err.println(RB.getString(this, "Logging.ErrorLoading", loggerClassName, t.toString()));
               continue;
            }

            // Get properties for this destination.
            Properties logProps = new Properties();
            // Only keys containing a dot are copied. For destination "file1", "file1.filename"
            // becomes "filename"; other dotted keys keep their full name; "events" and
            // "destinations" are dropped.
            for (Enumeration e = props.keys(); e.hasMoreElements();) {
               String propName = (String)e.nextElement();
               // Add destination properties to list.
               if (propName.indexOf(".") != -1) {
                  if (propName.startsWith(destination)) {
                     logProps.put(propName.substring(
                              destination.length() + 1), props.getProperty(
                              propName));
                  } else {
                     logProps.put(propName, props.getProperty(propName));
                  }

               }
            }
            try {
               // Properties are applied before the service context. Only loggers whose setup
               // succeeds are stored.
               destinationLogger.init(logProps);
               if (destinationLogger instanceof Service) {
                  ((Service)destinationLogger).init(serviceContext);
               }
            } catch (Exception e) {
               System.err.println(RB.getString(this, "Logging.ErrorLoading", loggerClassName, e.toString()));
               continue;
            }
            destList.put(destination, destinationLogger);
         }

      }

   }

   /**
    * An event that matches several types is sent once per match, possibly to the same destination
    * twice.
    */
   public void logEvent(LogEvent le) {
      String destinationName;
      for (int i = 0; i < eventList.size(); ++i) {
         if (((Class)eventList.elementAt(i)).isInstance(le)) {
            destinationName = (String)eventDist.elementAt(i);
            // a destination whose logger could not be set up has none and is passed over
            LogEventListener destination = (LogEventListener)destList.get(destinationName);
            if (destination != null)
               destination.logEvent(le);
         }
      }
   }

}
