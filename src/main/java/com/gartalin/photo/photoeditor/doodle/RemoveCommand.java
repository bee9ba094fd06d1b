/*
 * Undoable removal of one doodle object from the manager's list: execute records the object's
 * index before removing it, and undo reinserts it there so drawing order is preserved.
 */
package com.gartalin.photo.photoeditor.doodle;

public class RemoveCommand implements Command {
    public static final String TAG = "RemoveCommand";
    private ObjectManager mObjectManager;
    private DoodleObject mObject;
    private int mLocation;
    
    public RemoveCommand(ObjectManager objManager, DoodleObject object) {
        mObjectManager = objManager;
        mObject = object;
    }

    @Override
    public void execute() {
        mLocation = mObjectManager.mObjectList.indexOf(mObject);
        mObjectManager.mObjectList.remove(mObject);
    }

    @Override
    public void undo() {
        mObjectManager.mObjectList.insertElementAt(mObject, mLocation); 
    }
}
