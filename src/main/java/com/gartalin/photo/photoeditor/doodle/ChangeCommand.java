/*
 * Command that takes a storeData snapshot of a doodle object when created, then on both execute
 * and undo hands that same snapshot to the object's switchData.
 */
package com.gartalin.photo.photoeditor.doodle;

public class ChangeCommand implements Command {
    public static final String TAG = "ChangeCommand";

    private DoodleData mData;
    private DoodleObject mObject;

    public ChangeCommand(DoodleObject object) {
        mObject = object;
        mData = mObject.storeData();
    }

    /**
     * Retargets the command and retakes the snapshot from the new object.
     */
    public void update(DoodleObject object) {
        mObject = null;
        mData = null;
        mObject = object;
        mData = mObject.storeData();
    }

    @Override
    public void execute() {
        mObject.switchData(mData);
    }

    @Override
    public void undo() {
        mObject.switchData(mData);
    }
}
