/*
 * Displays one thumbnail label per device in a DeviceRegistry and keeps track of a single
 * selection among them. Each registry notification rebuilds all the labels, and only devices that
 * have the named output with that output disabled get enabled labels. Clicks select, deselect or
 * clear the selection, and every click passes the resulting device, or null, to each registered
 * ModelListener. setSource must be called before onNotify runs, because onNotify reads the stored
 * registry.
 */
package com.jallanor.imageexpo;

import com.jallanor.rsf.Device;
import com.jallanor.rsf.DeviceRegistry;
import com.jallanor.rsf.NotifyListener;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.EventListenerList;

public class ThumbnailPanel
    extends JPanel
    implements NotifyListener, MouseListener
{
    /**
     * Name of the output whose presence and enabled state decide whether each label is available.
     */
    private String outputName;
    private DeviceRegistry modelSource;
    /**
     * The highlighted label, or null when nothing is selected.
     */
    private ThumbnailLabel selectedLabel;
    private EventListenerList listeners;
    
    public ThumbnailPanel(String outputName)
    {
        this.outputName = outputName;
        setBackground(Color.white);
        setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        listeners = new EventListenerList();
    }
    
    public void setSource(DeviceRegistry source)
    {
        modelSource = source;
        // Registers this panel so that registry changes call onNotify; the panel has no labels
        // until the first notification.
        modelSource.addListener(this);
    }
    
    public Device getSelectedModel()
    {
        Device device = null;
        if (selectedLabel != null)
        {
            device = selectedLabel.getDevice();
        }
        return device;
    }
    
    public void onNotify()
    {
        int count = getComponentCount();
        for( int i = 0; i < count; ++i )
        {
            getComponent(i).setVisible(false);
        }
        
        // The labels are rebuilt from scratch, one per device in registry order, with this panel
        // as each label's mouse listener.
        removeAll();
        
        for( int i = 0; i < modelSource.deviceCount(); ++i )
        {
            final Device model = modelSource.getDevice(i);
            ThumbnailLabel label = new ThumbnailLabel(model);
            label.addMouseListener(this);
            add(label);
            
            // No output of that name means "Not available" and an enabled output means
            // "Busy"; both disable the label, so only "Available" labels can be selected.
            final boolean enabled = model.hasOutput(outputName);
            if (enabled)
            {
                if (model.isOutputEnabled(outputName))
                {
                    label.setToolTipText("Busy");
                    label.setEnabled(false);
                }
                else
                {
                    label.setToolTipText("Available");
                }
            }
            else
            {
                label.setToolTipText("Not available");
                label.setEnabled(false);
            }
        }
        
        // revalidate lays the panel out again for the new set of labels.
        revalidate();        
    }
    
    public void mouseClicked(MouseEvent event)
    {
        // Only ThumbnailLabels get this panel as their mouse listener, so the cast holds.
        ThumbnailLabel l = (ThumbnailLabel)event.getComponent();
        // The old highlight is removed first in every case. Clicking the selected label deselects
        // it, clicking another enabled label selects it, and clicking a disabled label, such as a
        // "Busy" one, clears the selection.
        if (selectedLabel != null)
        {
            selectedLabel.setHighlighted(false);
        }
        if (selectedLabel == l)
        {
            selectedLabel = null;
        }
        else
        {
            if (l.isEnabled())
            {
                selectedLabel = l;
                selectedLabel.setHighlighted(true);
            }
            else
            {
                selectedLabel = null;
            }
        }
        revalidate();
        // Fires on every click, even when the selection did not change, such as a click on a
        // disabled label while nothing is selected.
        fireSelectionChanged();
    }

    /**
     * The remaining MouseListener methods are required by the interface and do nothing.
     */
    public void mouseEntered(MouseEvent event)
    {
    }
    
    public void mouseExited(MouseEvent event)
    {
    }
    
    public void mousePressed(MouseEvent event)
    {
    }
    
    public void mouseReleased(MouseEvent event)
    {
    }
    
    /**
     * Listeners are stored in the EventListenerList under ModelListener.class and get
     * onModelSelected after each click.
     */
    public void addSelectionListener(ModelListener listener)
    {
        listeners.add(ModelListener.class, listener);
    }
    
    public void fireSelectionChanged()
    {
        // getListeners returns an array, so listeners added or removed during the loop do not
        // change this pass.
        ModelListener[] list = listeners.getListeners(ModelListener.class);
        for(int i = 0; i < list.length; ++i)
        {
            // Each listener gets the device of the current selection, or null when nothing is
            // selected.
            list[i].onModelSelected(getSelectedModel());
        }
    }
    
    /**
     * Thumbnail of a single device with its picture and name.
     */
    private class ThumbnailLabel
        extends JLabel
    {
        /**
         * The device this label shows; click handling reads it through getDevice.
         */
        private Device device;
        
        ThumbnailLabel(Device model)
        {
            device = model;
            // Looks for a picture named by the device's hex code and falls back to unknown.jpg
            // when no such resource exists.
            URL url = getClass().getResource("/data/common/models/" + device.getCodeHex() + ".jpg");
            if (url == null)
            {
                url = getClass().getResource("/data/common/models/unknown.jpg");
            }
            ImageIcon icon = new ImageIcon(url);
            // A negative width keeps the aspect ratio, so the icon is scaled to 50 pixels high.
            setIcon(new ImageIcon(icon.getImage().getScaledInstance(-50, 50, Image.SCALE_SMOOTH)));
            setText(device.getName());
            setVerticalTextPosition(SwingConstants.BOTTOM);
            setHorizontalTextPosition(SwingConstants.CENTER);
            setHorizontalAlignment(SwingConstants.CENTER);
            setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        }
        
        Device getDevice()
        {
            return device;
        }
        
        /**
         * The 2-pixel empty border matches the 2-pixel line border, so highlighting a label does
         * not change its size or shift the layout.
         */
        void setHighlighted(boolean highlight)
        {
            if (highlight)
            {
                setBorder(BorderFactory.createLineBorder(Color.gray, 2));
            }
            else
            {
                setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
            }
        }
    }
}
