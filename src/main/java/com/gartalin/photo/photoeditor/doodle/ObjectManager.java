/*
 * Keeps the doodle objects in an ordered list, which DoodleView draws first to last and hit-tests
 * last to first. It also holds the current and previous selection, which are transient and not
 * serialized. add and remove ignore null. initSupply and finalizeSupply pass the view and display
 * sizes to every object in list order.
 */
package com.gartalin.photo.photoeditor.doodle;

import java.io.Serializable;
import java.util.Vector;

public class ObjectManager
        implements Serializable
{
    private static final long serialVersionUID = 1L;
    public static final String TAG = "ObjectManager";
    
    public Vector<DoodleObject> mObjectList;
    /**
     * Compared with mPrevObject by DoodleView to decide whether its cached layers need rebuilding.
     */
    public transient DoodleObject mCurObject = null;
    public transient DoodleObject mPrevObject = null;

    public ObjectManager()
    {
        this.mObjectList = new Vector<DoodleObject>();
    }
    
    public void add(DoodleObject o)
    {
        if(o != null)
            mObjectList.add(o);
    }
    
    public void remove(DoodleObject o)
    {
        if(o != null)
            mObjectList.remove(o);
    }
    
    public void initSupply(int w, int h, int sw, int sh)
    {
        if(!this.mObjectList.isEmpty())
        {
            int size = this.mObjectList.size();
            for(int i = 0; i < size; i++)
            {
                DoodleObject o = this.mObjectList.get(i);
                o.initSupply(w, h, sw, sh);
            }
        }
    }
    
    public void finalizeSupply(int w, int h, int sw, int sh)
    {
        if(!this.mObjectList.isEmpty())
        {
            int size = this.mObjectList.size();
            for(int i = 0; i < size; i++)
            {
                DoodleObject o = this.mObjectList.get(i);
                o.finalizeSupply(w, h, sw, sh);
            }
        }
    }
}
