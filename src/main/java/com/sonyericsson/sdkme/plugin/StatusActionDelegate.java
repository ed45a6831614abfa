/*
 * Shows plugin messages in the workbench window's status line, with an icon from the plugin's
 * image registry. showStatus finds the status line of the active editor or view and walks up to
 * its topmost parent. It writes the message, remembers that manager, and schedules a clear after
 * seven seconds. A version counter ties each scheduled clear to the message that set it, so an
 * older timer cannot erase a newer message. init must receive a non-null window before showStatus,
 * because the display, shell and page are all reached through it.
 */
package com.sonyericsson.sdkme.plugin;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.SubStatusLineManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 
 * Shows status messages in the workbench status line.
 * 
 */

abstract class StatusActionDelegate implements IWorkbenchWindowActionDelegate {
	private IWorkbenchWindow window = null;

	/**
	 * Starts at -1, so the first message shown is scheduled under version 0.
	 */
	private long             version = -1;

	private IStatusLineManager statusLine = null;

	protected StatusActionDelegate() {
		super();
	}
	
	public final void dispose() {
	}
	
	public final void init(IWorkbenchWindow window) {
		if (window == null){
			System.err.println(">>>>>>>>>>>>>>>>> window is null ==");
		}

		this.window = window;
	}
	
	/**
	 * Runs only on the display thread, since Display.timerExec throws an SWTException from any
	 * other thread; SDKPlugin posts its calls through asyncExec for this reason.
	 */
	protected final void showStatus(String message, boolean isError, String imageKey) {
		clearStatus();

		IStatusLineManager slm = getStatusLineManager();
		if (slm == null)
			return;

		// walk up to the topmost status line manager
		IContributionManager cm = slm;
		// Editor and view sites hand out sub-managers whose text only appears while their part is
		// active. Writing to the parent keeps the message in the window's shared status line.
		for (; cm instanceof SubStatusLineManager;) {
			IContributionManager parent = ((SubStatusLineManager)cm).getParent();
			if (parent instanceof IStatusLineManager) {
				slm = (IStatusLineManager)parent;
				cm = slm;
			}
			else
				break;
		}

		if (isError){
			Image image = SDKPlugin.getInstance().getImageRegistry().get("phone");
			// The plain message is cleared first so the error text is the one displayed.
			slm.setMessage(null);
			slm.setErrorMessage(image, message);
			getDisplay().beep();
		}
		else {
			Image image;
			if ( imageKey != null ){
				image = SDKPlugin.getInstance().getImageRegistry().get(imageKey);
			}
			else {
				image = SDKPlugin.getInstance().getImageRegistry().get("phone");
			}
			slm.setErrorMessage(null);
			slm.setMessage(image, message);
		}

		setStatusLine(slm);
		incrementVersion();
		scheduleClear(7, getVersion());
	}
	
	protected final void clearStatus() {
		IStatusLineManager status = getStatusLine();
		if (status == null)
			return;

		setStatusLine(null);
		status.setErrorMessage(null);
		status.setMessage(null);
	}

	/**
	 * Example: message A is shown under version 0, then message B under version 1 within seven
	 * seconds. A's timer sees 0 != 1 and does nothing, and B's timer later clears B.
	 */
	protected final void scheduleClear(int seconds, long version) {
		final long scheduled = version;
		getDisplay().timerExec(seconds * 1000, new Runnable() {
			public final void run() {
				if (scheduled == getVersion())
					clearStatus();
			}
		});
	}
	
	protected final IWorkbenchWindow getWindow() {
		return window;
	}

	protected final Shell getShell() {
		return getWindow().getShell();
	}

	protected final Display getDisplay() {
		return getShell().getDisplay();
	}

	protected final IWorkbenchPage getActivePage() {
		return getWindow().getActivePage();
	}

	protected final IEditorPart getActiveEditor(boolean checked) {
		IWorkbenchPage p = getActivePage();
		if (null != p)
			return p.getActiveEditor();

		return null;
	}

	protected final IEditorSite getActiveEditorSite(boolean checked) {
		IEditorPart editor = getActiveEditor(checked);
		if (editor != null)
			return editor.getEditorSite();

		return null;
	}

	protected final IViewPart getActiveViewPart() {
		IWorkbenchPage p = getActivePage();
		if (p != null) {
			IWorkbenchPart wp = p.getActivePart();
			if (wp instanceof IViewPart)
				return (IViewPart)wp;
		}
		return null;
	}

	protected final IViewSite getViewSite() {
		IViewPart view = getActiveViewPart();
		if (view != null)
			return view.getViewSite();

		return null;
	}

	/**
	 * The active editor's site is preferred over the active view's. When neither is open this
	 * returns null, and showStatus shows nothing.
	 */
	protected final IStatusLineManager getStatusLineManager() {
		IEditorSite es = getActiveEditorSite(false);
		if (es != null)
			return es.getActionBars().getStatusLineManager();

		IViewSite vs = getViewSite();
		if (vs != null)
			return vs.getActionBars().getStatusLineManager();

		return null;
	}
	
	public final long getVersion() {
		return version;
	}
	
	public final void incrementVersion() {
		version++;
	}
	
	public final IStatusLineManager getStatusLine() {
		return statusLine;
	}
	
	public final void setStatusLine(IStatusLineManager statusLine) {
		this.statusLine = statusLine;
	}
	
    /**
     * Any selection change removes the current message before its timer runs out.
     */
    public void selectionChanged(IAction action, ISelection selection) {
        clearStatus();
    }
}
