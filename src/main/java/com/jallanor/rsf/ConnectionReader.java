/*
 * Background thread that decodes packets from the input with the PduReader and passes each to the
 * transport's send, pausing 10 ms between packets. It stops on interrupt, on I/O failure or on any
 * other exception. It then closes the input, and closes the transport unless the interrupt flag is
 * still set at that point.
 */
package com.jallanor.rsf;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ConnectionReader extends Thread 
{
  private DataInputStream input;
  private Transport transport;
  private PduReader reader;
  /**
   * Used only to number thread names across instances: -0, then -1, and so on.
   */
  private static int threadCount = 0;

  public ConnectionReader( InputStream in, Transport transport, PduReader reader ) {
    super( "ConnectionReaderThread-" + threadCount++ );
    input = new DataInputStream( in );
    this.transport = transport;
    this.reader = reader;
  }

  public void run()
  {
    try 
    {
      while ( !isInterrupted() ) 
      {
        // read packet
        Packet p = reader.readPdu( input );
        // send packet to application
        transport.send( p );
        // Give others time to run
        Thread.sleep( 10 );
      }
    }
    catch ( InterruptedException e ) {}
    catch ( IOException e ) {
      Log.info( "I/O failure: " + e.getMessage() );
    }
    catch ( Exception e ) {
      Log.error( "Internal error", e );
    }
        
    try
    {
      input.close();
      input = null;
    }
    catch ( IOException e ) {}
        
    if ( !isInterrupted() ) // reader automatically stopped
      transport.close();
  }
  
}
