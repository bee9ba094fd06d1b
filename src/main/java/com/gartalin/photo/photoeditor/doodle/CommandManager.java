/*
 * Contract for keeping Commands so they can be undone, redone or discarded.
 */
package com.gartalin.photo.photoeditor.doodle;

public interface CommandManager {

    public void storeCommand(Command command);

    public void undo();

    public void redo();

    public void clearAllCommand();
}
