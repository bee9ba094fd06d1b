/*
 * Undoable command that adds one doodle object to the manager's list. The constructor snapshots
 * the object's geometry, execute restores that snapshot before appending the object, and undo
 * removes it again.
 */
package com.gartalin.photo.photoeditor.doodle;

public class AddCommand implements Command {
	public static final String TAG = "AddCommand"; 

	private ObjectManager mObjectManager;
	private DoodleObject mObject;
	private DoodleData mData;
	
	public AddCommand(ObjectManager manager, DoodleObject object) {
		mObjectManager = manager;
		mObject = object;
		mData = mObject.storeData();
	}

	@Override
	public void execute() {
		mObject.setData(mData);
		mObjectManager.mObjectList.add(mObject);
	}

	@Override
	public void undo() {
		mObjectManager.mObjectList.remove(mObject);
	}
}
