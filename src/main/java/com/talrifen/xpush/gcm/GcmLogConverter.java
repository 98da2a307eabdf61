/*
 * java.util.logging handler that forwards each record's message to an SLF4J logger named after
 * this class, so JUL output goes to the SLF4J backend once this handler is attached to a JUL
 * logger. Nothing is buffered, so flush and close have nothing to do.
 */
package com.talrifen.xpush.gcm;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GcmLogConverter extends ConsoleHandler {
     private Logger logger = LoggerFactory.getLogger(getClass());
     
     public GcmLogConverter(){
     }

     public void publish(LogRecord record) {
         
         // Mapping: SEVERE to error, WARNING to warn, INFO and CONFIG to info, FINE to trace,
         // FINEST to debug. FINER and any other level are dropped. Only the raw message is passed
         // on, without parameters or the thrown exception.
         Level level = record.getLevel();
         
         if(level.equals(Level.SEVERE)){
        	 logger.error(record.getMessage());
         } else if(level == Level.WARNING) {
        	 logger.warn(record.getMessage());
         } else if(level == Level.INFO) {
        	 logger.info(record.getMessage());
         } else if(level == Level.CONFIG) {
        	 logger.info(record.getMessage());
         } else if(level == Level.FINE) {
        	 logger.trace(record.getMessage());
         } else if(level == Level.FINEST) {
        	 logger.debug(record.getMessage());
         }
     }
     
     public void flush() {
         // No need to flush
     }
 
     public void close() throws SecurityException {
     }
}
