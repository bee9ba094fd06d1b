/*
 * The same Command objects move between the stacks: undo pops one, calls its undo and pushes it
 * onto redo; redo pops one, calls execute and pushes it back. Every change, clear included,
 * notifies the single listener so buttons can refresh; undo or redo on an empty stack changes
 * nothing and notifies nothing.
 */
package com.gartalin.photo.photoeditor.doodle;

import java.util.Stack;

/**
 * Undo and redo stacks of doodle commands. storeCommand only records: the caller executes the
 * command itself, before or after storing it. A new command drops the redo stack.
 */
public class CommandHistoryManager implements CommandManager {

    public interface OnCommandStatusChangeListener {
        void onCommandChange();
    }

    private final Stack<Command> mUndoStack = new Stack<Command>();
    private final Stack<Command> mRedoStack = new Stack<Command>();
    private OnCommandStatusChangeListener mListener;

    public void setOnCommandStatusChangeListener(OnCommandStatusChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void storeCommand(Command command) {
        mUndoStack.push(command);
        // Keeps history linear: after undoing B and storing C, B can no longer be redone.
        mRedoStack.clear();
        notifyChange();
    }

    @Override
    public void undo() {
        if (!mUndoStack.isEmpty()) {
            Command command = mUndoStack.pop();
            command.undo();
            mRedoStack.push(command);
            notifyChange();
        }
    }

    @Override
    public void redo() {
        if (!mRedoStack.isEmpty()) {
            Command command = mRedoStack.pop();
            command.execute();
            mUndoStack.push(command);
            notifyChange();
        }
    }

    @Override
    public void clearAllCommand() {
        mUndoStack.clear();
        mRedoStack.clear();
        notifyChange();
    }

    /**
     * undoNull and redoNull are true when their stack is empty, when that button has nothing to
     * do.
     */
    public boolean undoNull() {
        return mUndoStack.isEmpty();
    }

    public boolean redoNull() {
        return mRedoStack.isEmpty();
    }

    private void notifyChange() {
        if (mListener != null) {
            mListener.onCommandChange();
        }
    }
}
