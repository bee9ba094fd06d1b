/*
 * Command that clears the ObjectManager's list by swapping it with a list the command holds, which
 * starts empty. Execute and undo do the same swap, so each call toggles: the first execute leaves
 * the manager with the empty list and keeps its objects here, and undo puts them back.
 */
package com.gartalin.photo.photoeditor.doodle;

import java.util.Vector;

public class ClearCommand implements Command {

    public static final String TAG = "ClearCommand";

    private Vector<DoodleObject> mObjectList;
    private ObjectManager mObjectManager;

    public ClearCommand(ObjectManager objectManager) {
        mObjectManager = objectManager;
        mObjectList = new Vector<DoodleObject>();
    }

    @Override
    public void execute() {
        Vector<DoodleObject> temp = mObjectList;
        mObjectList = mObjectManager.mObjectList;
        mObjectManager.mObjectList = temp;
    }

    @Override
    public void undo() {
        Vector<DoodleObject> temp = mObjectList;
        mObjectList = mObjectManager.mObjectList;
        mObjectManager.mObjectList = temp;
    }
};
