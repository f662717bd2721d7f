/*
 * Holds one device's named outputs, its identity fields and the transport it is reached through.
 * Each change to the output list or to an output's enabled flag calls fireChanged on the owning
 * registry, so listeners run synchronously on the caller's thread. Setting names, description,
 * code or transport does not notify. Lookups scan the list in insertion order and return the first
 * match by id or by name.
 */
package com.jallanor.rsf;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A device with a list of outputs from which data is collected.
 * Devices are kept in a DeviceRegistry.
 */
public class Device 
{
  private String name;
  private String displayName;
  private String description;
  private List outputs;
  private Transport transport;
  private DeviceRegistry registry;
  /**
   * Model code, shown as lowercase hex and mapped to a model name through the registry.
   */
  private int code;
  
  public Device(String name, DeviceRegistry registry) 
  {
    outputs = new Vector();
    this.name = name;
    this.registry = registry;
  }

  public String getName()
  {
    return name;
  }
    
    public int getOutputCount()
    {
        return outputs.size();
    }

    public Output getOutput(int i)
    {
        return (Output)outputs.get(i);
    }

    public Output addOutput(String name, String unit, ValueType type, int id)
    {
        Output hw = new Output(name, unit, type, id);
        outputs.add(hw);
        registry.fireChanged();
        return hw;
    }

    public void removeOutput(Output hw)
    {
        outputs.remove(hw);
        // Fires even when hw was not in the list.
        registry.fireChanged();
    }

    public void removeOutputById(int id)
    {
        Output hw = findOutputById(id);
        if (hw != null)
            removeOutput(hw);
    }

    /**
     * Returns null when no output has this id; with duplicate ids the earliest added wins.
     */
    public Output findOutputById(int id)
    {
        Output p = null;
        for (Iterator i = outputs.iterator(); i.hasNext();)
        {
          Output hw = (Output)i.next();
          if (hw.getId() == id)
          {
            p = hw;
            break;
          }
        }
        return p;
    }

    /**
     * An unknown id changes nothing and sends no notification.
     */
    public void setOutputEnabled(int id, boolean enabled)
    {
      Output hw = findOutputById(id);
      if (hw != null)
      {
          hw.setEnabled(enabled);
          registry.fireChanged();
      }
    }

    public Transport getTransport()
    {
        return transport;
    }

    public void setTransport(Transport t) 
    {
      this.transport = t;
    }

  public void setDisplayName( String s )
  {
    this.displayName = s;
  }

  public String getDisplayName()
  {
    return displayName;
  }

    public void setDescription(String text) 
    {
        this.description = text;
    }

  public String getDescription()
    {
        return description;
    }
    
    public void setCode(int code) 
    {
        this.code = code;
    }

    public int getCode() 
    {
        return code;
    }

  public String getCodeLabel()
  {
    return registry.modelName( getCodeHex() );
  }
  
  /**
   * Base 16 without a prefix, e.g. 255 gives "ff" and -1 gives "-1".
   */
  public String getCodeHex() 
  {
    return Integer.toString( code, 16 );
  }
  
    /**
     * An unknown name returns true, whereas a known output starts disabled.
     */
    public boolean isOutputEnabled(String name)
    {
        Output hw = findOutput(name);
        if (hw != null)
            return hw.isEnabled();
        return true;
    }

    public boolean hasOutput(String name)
    {
        return findOutput(name) != null;
    }

    /**
     * Returns -1 when no output has this name.
     */
    public int getOutputId(String name)
    {
        int id = -1;
        Output hw = findOutput(name);
        if (hw != null)
            id = hw.getId();
        return id;
    }

    /**
     * Names are matched exactly and case-sensitively; returns null if none match.
     */
    public Output findOutput(String name)
    {
      Output hw = null;
      for (Iterator i = outputs.iterator(); i.hasNext();)
      {
        Output h = (Output)i.next();
        if (h.getName().equals(name))
        {
          hw = h;
          break;
        }
      }
      return hw;
    }
    
}
