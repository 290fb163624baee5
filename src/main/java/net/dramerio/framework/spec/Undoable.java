package net.dramerio.framework.spec;

/**
 * Reversible operation; undo reports failure with UndoableException.
 */
public interface Undoable
{
	//{{{ Interface methods declaration
	public void undo() throws UndoableException;
	
	//}}}
	
	//{{{ Inner Classes
	public static class UndoableException extends Exception
	{
	}
	
	//}}}
}
