/*
 * Keeps the list of known devices, notifies NotifyListener objects when it changes, and maps
 * device codes to model names loaded from a properties resource. Devices made by addDevice hold a
 * reference back to this registry, so their output changes fire the same listeners. removeDevice
 * and clearDevices fire a change; addDevice and copyFrom do not.
 */
package com.jallanor.rsf;

import java.io.InputStream;
import java.net.URL;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.event.EventListenerList;

public class DeviceRegistry 
{
  private List devices;
  private EventListenerList listeners = new EventListenerList();
  private Properties modelNames;
  
  public DeviceRegistry() 
  {
    devices = new Vector(10);
    modelNames = new Properties();
    
    try {
    // A missing resource gives a null URL, and any load failure is caught and logged; after that,
    // modelName returns only the fallback text.
    URL url = getClass().getResource("/config/devices.properties");
        try (InputStream in = url.openStream()) {
          modelNames.load(in);
        }
    } catch (Exception e) {
      Log.severe("Failed to load /config/devices.properties, not able to recognize devices");
    }
  }

  public int deviceCount() 
  {
    return devices.size();
  }

  public Device getDevice(int i) 
  {
    return (Device) devices.get(i);
  }

  /**
   * Matches by identity (==), not equals; a null transport returns null without scanning.
   */
  public Device findDevice(Transport t) 
  {
    if (t == null)
      return null;

    Device d = null;
    for (Iterator i = devices.iterator(); i.hasNext();) 
    {
      Device c = (Device) i.next();
      if (c.getTransport() == t) 
      {
        d = c;
        break;
      }
    }
    
    return d;
  }

  public Device addDevice(String name, String displayName, String descr, int code, Transport t) 
  {
    Device d = new Device(name, this);
    d.setDisplayName( displayName );
    d.setDescription( descr );
    d.setCode( code );
    d.setTransport( t );
    devices.add(d);
    return d;
  }
  
  public void removeDevice(Device d) 
  {
    devices.remove(d);
    fireChanged();
  }

  public void clearDevices() 
  {
    devices.clear();
    fireChanged();
  }

  /**
   * Shares the other registry's list instead of copying it, so later adds or removes through
   * either registry are seen by both.
   */
  public void copyFrom( DeviceRegistry r ) 
  {
    devices = r.devices;
  }

  public void addListener( NotifyListener l )
  {
    listeners.add( NotifyListener.class, l );
  }

  public void removeListener( NotifyListener l )
  {
    listeners.remove( NotifyListener.class, l );
  }

  public void fireChanged()
  {
    EventListener[] l = listeners.getListeners( NotifyListener.class );
    
    for (int i=0; i<l.length; i++) 
      ((NotifyListener)l[i]).onNotify();
  }
  
  /**
   * E.g. device a with enabled x(1) and disabled y(2) gives "[a[*x(1),y(2)]]".
   */
  public String toString() 
  {
      String s = "";
    
      for (Iterator i = devices.iterator(); i.hasNext(); ) 
      {
        s += "["; // devices data
        Device d = (Device)i.next();
        s += d.getName();
        
        s += "["; // device data
        for (int j = 0, count = d.getOutputCount(); j < count; j++)
        {
          Output hw = d.getOutput(j);
          if (hw.isEnabled())
            s += "*";
          s += hw.getName();
          s += "(" + hw.getId() + ")";
          if ( j < count-1 ) 
            s += ",";
        }
        s += "]"; // end device data
        s += "]"; // end devices data
      }
      return s;
    }
  
  // Converts device code into human readable name
  String modelName( String code )
  {
    // The key is the lowercase hex code, e.g. "ff"; a missing key gives "Unknown model (ff)".
    return modelNames.getProperty( code, "Unknown model (" + code + ")");
  }
}
