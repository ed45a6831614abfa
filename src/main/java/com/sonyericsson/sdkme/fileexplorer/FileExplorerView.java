/*
 * Shows two fixed roots, the favorites and the drives, whose first level comes from root
 * providers. Deeper folders are listed lazily when the tree first asks for their children. The
 * toolbar and context menu act on the selected paths: install converts them to workbench paths and
 * hands them to the plug-in's deploy task, and the favorite actions pass them on unchanged.
 * refreshFavorites rebuilds only the favorites root and redraws it on the display thread.
 */
package com.sonyericsson.sdkme.fileexplorer;

import com.sonyericsson.sdkme.favorites.FavoritesList;
import com.sonyericsson.sdkme.favorites.FavoritesRootProvider;
import com.sonyericsson.sdkme.plugin.SDKPlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * The plug-in's file explorer view: the favorites and the drives, with their folders and jar/jad
 * files; the selected files are installed on the phone or added to (removed from) the favorites.
 */
public class FileExplorerView extends ViewPart {

    private TreeViewer viewer;

    /**
     * Root with an empty path; its children come only from FavoritesRootProvider, never from
     * listing a folder.
     */
    private final FileItem favorites = new FileItem(null, "Favorites", "");

    /**
     * Root with an empty path; its children come only from DefaultFileItemRootProvider.
     */
    private final FileItem drives = new FileItem(null, "Drives", "");

    private final List actions = new ArrayList();

    public void createPartControl(Composite parent) {
        final SDKPlugin plugin = SDKPlugin.getInstance();
        // Roots are filled before the tree exists, so the first paint already shows them.
        new FavoritesRootProvider(FavoritesList.getInstance(), 0).updateRoots(favorites);
        new DefaultFileItemRootProvider().updateRoots(drives);

        // Multi-selection, so several files can be installed or added to the favorites at once.
        viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        viewer.setContentProvider(new ITreeContentProvider() {
            public Object[] getElements(Object input) {
                return new Object[] {favorites, drives};
            }

            public Object[] getChildren(Object element) {
                FileItem item = (FileItem) element;
                // The two roots are skipped because loading them would list their empty path
                // instead of keeping the providers' children.
                if (item != favorites && item != drives) {
                    // loadChildren lists a folder only while it has no children, so a folder is
                    // read once unless it holds no folders or jar/jad files.
                    item.loadChildren();
                }
                return item.getChildren();
            }

            public Object getParent(Object element) {
                return ((FileItem) element).getParent();
            }

            public boolean hasChildren(Object element) {
                // Only files (type 100) are leaves; drives and folders always show an expander,
                // even when empty.
                return ((FileItem) element).getType() != 100;
            }

            public void inputChanged(Viewer v, Object oldInput, Object newInput) {
            }

            public void dispose() {
            }
        });
        viewer.setLabelProvider(new LabelProvider() {
            public Image getImage(Object element) {
                FileItem item = (FileItem) element;
                // Files get the deploy icon, and everything else, roots included, gets the folder
                // icon.
                return plugin.getImageRegistry().get(item.getType() == 100 ? "midlet.deploy" : "folder");
            }
        });
        // Any non-null input starts the first fill; the content provider ignores it and returns
        // the two roots.
        viewer.setInput(this);

        actions.add(new Action(plugin.getResourceString("guitool.command.install.name")) {
            public void run() {
                // Selected folders are passed along with files; the roots are already dropped by
                // getSelectedPaths.
                String[] paths = getSelectedPaths();
                IPath[] files = new IPath[paths.length];
                for (int i = 0; i < paths.length; i++) {
                    files[i] = Path.fromOSString(paths[i]);
                }
                plugin.deployTask(files);
            }
        });
        actions.add(new Action(plugin.getResourceString("fileexplorer.favorites.add")) {
            public void run() {
                plugin.addFavorites(getSelectedPaths());
            }
        });
        actions.add(new Action(plugin.getResourceString("fileexplorer.favorites.remove")) {
            public void run() {
                plugin.removeFavorites(getSelectedPaths());
            }
        });
        // The same Action objects back both the context menu and the toolbar.
        MenuManager menu = new MenuManager();
        for (Iterator i = actions.iterator(); i.hasNext();) {
            menu.add((Action) i.next());
        }
        viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));
        if (getViewSite() != null) {
            for (Iterator i = actions.iterator(); i.hasNext();) {
                getViewSite().getActionBars().getToolBarManager().add((Action) i.next());
            }
        }
        // Registered so the plug-in can reach this view, for example to call refreshFavorites.
        plugin.setFileExplorerView(this);
    }

    /** The paths of the selected files and folders. */
    public String[] getSelectedPaths() {
        // Paths are collected in selection order, and the two roots are left out because they have
        // no real path.
        List paths = new ArrayList();
        for (Iterator i = ((IStructuredSelection) viewer.getSelection()).iterator(); i.hasNext();) {
            FileItem item = (FileItem) i.next();
            if (item != favorites && item != drives) {
                paths.add(item.getPath());
            }
        }
        return (String[]) paths.toArray(new String[0]);
    }

    /** Reloads the favorites from the favorites list. */
    public void refreshFavorites() {
        // The model is rebuilt on the calling thread, and only the redraw is queued on the display
        // thread.
        new FavoritesRootProvider(FavoritesList.getInstance(), 0).updateRoots(favorites);
        viewer.getControl().getDisplay().asyncExec(new Runnable() {
            public void run() {
                // Only the favorites subtree is redrawn; the drives keep their loaded folders.
                viewer.refresh(favorites);
            }
        });
    }

    public void setFocus() {
        viewer.getControl().setFocus();
    }
}
