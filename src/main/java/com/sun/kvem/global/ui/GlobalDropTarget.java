/*
 * Lets each component of a ContainerDnDTarget take a drag of files and passes the dropped list to
 * that target's acceptFiles. dragEnter records whether the drag offers the Java file-list flavor.
 * dragOver and dropActionChanged reuse that flag to accept or reject the drag as it moves. On drop
 * the list is fetched and passed on, and the drop is reported complete only if that worked.
 */
package com.sun.kvem.global.ui;

import com.sun.kvem.environment.Debug;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.util.List;

/// Accepts files dropped onto the components of a ContainerDnDTarget
public class GlobalDropTarget
	implements DropTargetListener  {
	// debug infrastructure
	private static final Debug debug = Debug.create( GlobalDropTarget.class );

	//receiver of the dropped files
	private ContainerDnDTarget dndTarget = null;
	
	//target components
	private Component[] targetComponents = null;
	// drop targets, one per target component
	private DropTarget[] dropTargets = null;
	/**
	 * Set by checkTransferType on dragEnter and read by each later acceptOrReject call, so it
	 * holds for the drag under way.
	 */
	private boolean  acceptableType = false;

	/**
	 * Registers a drop target on each of the target's components
	 * @param	target receiver of the dropped files
	 */
	public GlobalDropTarget( ContainerDnDTarget target) {
		dndTarget = target ;
		targetComponents =  dndTarget.getTargetComponents();
		dropTargets = new DropTarget[targetComponents.length];
		
		for (int i = 0; i < targetComponents.length; i++) {
			// Each component gets its own active DropTarget allowing copy or move, all sharing
			// this listener and through it the acceptableType flag.
			dropTargets[i] = new DropTarget(targetComponents[i],
									DnDConstants.ACTION_COPY_OR_MOVE, this,
									true, null);
			debug.println( 3,"Creating drop target from {0}", targetComponents[i].getName() );						
		}					
	}
	public void dragEnter(DropTargetDragEvent event)
	{
		debug.println( 3, "Entering drop target" );
		checkTransferType(event);
		acceptOrReject(event);
	}

	public void dragExit(DropTargetEvent event)
	{
		debug.println( 3, "Exiting drop target" );
	}

	public void dragOver(DropTargetDragEvent event)
	{		
		acceptOrReject(event);
	}

        //--------------DROP ACTION-------------   
	public void drop(DropTargetDropEvent event)
	{
		debug.println( 3, "Dropping on target" );

		DropTargetDropEvent dropEvent = event;

		if ((dropEvent.getDropAction() & DnDConstants.ACTION_COPY_OR_MOVE) != 0)
		{
			// The drop is accepted with the user's own action, copy or move, before the data is
			// read.
			dropEvent.acceptDrop(dropEvent.getDropAction());

			Transferable tr = dropEvent.getTransferable();
			try
			{
				// dropFile's result decides success; any other exception, including one thrown by
				// acceptFiles, is caught below and reported as a failed drop.
				dropEvent.dropComplete( dropFile( tr ));
	
			}
			catch (Exception ex)
			{
				debug.exception( 2, ex );
				dropEvent.dropComplete( false );
			}
		}
		else
		{
			dropEvent.rejectDrop();
		}
	}

	public void dropActionChanged(DropTargetDragEvent event)
	{
		acceptOrReject(event);
	}

	private boolean acceptOrReject(DropTargetDragEvent event)
	{
		int dropAction = event.getDropAction();
		int sourceActions = event.getSourceActions();

		boolean accept = false;

		// Both inner branches accept the drag as a copy, so the only deciding test is the
		// file-list flavor together with a source that permits copy or move.
		if (acceptableType && ((sourceActions & DnDConstants.ACTION_COPY_OR_MOVE) != 0))
		{
			// Successful acceptance later MUST be DnDConstants.ACTION_COPY,
			// DnDConstants.ACTION_MOVE, or DnDConstants.ACTION_LINK
			if ((dropAction & DnDConstants.ACTION_COPY) == 0)
			{
				debug.println( 3, "Offering accepted drag" );
				event.acceptDrag(DnDConstants.ACTION_COPY);
				accept = true;
			}
			else
			{
				debug.println( 3, "Accepting drag" );
				event.acceptDrag(DnDConstants.ACTION_COPY);
				accept = true;
			}
		}
		else
		{
			debug.println( 3, "Reject drag" );
			event.rejectDrag();
		}
		return accept;
	}

	public void checkTransferType(DropTargetDragEvent event) {
		acceptableType = event.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
	}
	
	protected boolean dropFile(Transferable tr) {
					
		try  {
			// The file-list flavor carries a List of File objects, which is handed to the target
			// as it is.
			List filenames = (List)tr.getTransferData(DataFlavor.javaFileListFlavor);
			this.dndTarget.acceptFiles(filenames);
                        return true;
		}
			
		catch (UnsupportedFlavorException e) {
			e.printStackTrace();
		}
                catch (IOException e) {
                        e.printStackTrace();
                }	
                // Reached only after a flavor or I/O failure, which makes the drop report failure.
                return false;                                      
    }       

    
}
