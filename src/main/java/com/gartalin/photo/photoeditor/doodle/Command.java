/*
 * Contract for an action applied with execute and reverted with undo.
 */
package com.gartalin.photo.photoeditor.doodle;

public interface Command {

    public void execute();

    public void undo();
}
