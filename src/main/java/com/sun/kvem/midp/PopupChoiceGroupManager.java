package com.sun.kvem.midp;

import com.sun.kvem.environment.Debug;

import java.awt.event.InputEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Manager for all the {@link PopupChoiceGroup} objects in one KVEM instance.<br>
 * 在一个KVEM实例中，管理所有{@link PopupChoiceGroup}对象。<br>
 * 
 */

public class PopupChoiceGroupManager {

    private static final Debug debug =
        Debug.create(PopupChoiceGroupManager.class);

    /**
     * Store whether a new popup element set was need.<br>
     * 保存是否需要一个新的popup元素集。<br>
     */
    private static boolean newPopupElementSet = true;

    /**
     * A dummy popup choice group is returned if no popup choice group is
     * visible at the time to which <code>getPopupHandler()</code> is
     * subsequently called.<br>
     * 如果在调用<code>getPopupHandler()</code>时没有可见的popup选择组，则返回一个虚拟弹出选择组。<br>
     */
    private static PopupChoiceGroup dummy =
        new DummyPopupChoiceGroup();

    /**
     * The currently visible popup choice group handled by the manager.
     * 由管理器处理当前可见的popup选择组。
     */
    private static PopupChoiceGroup popup = dummy;

    /**
     * The currently visible / last visible popup choice group handled by the
     * manager.<br>
     * 由管理器处理当前可见/最后一个可见的popup选择组。<br>
     */
    private static PopupChoiceGroup lastPopup =
        dummy;

    /**
     * Store the string elements of the open popup elements set.<br>
     * 保存打开的popup元素集的字符串元素。<br>
     */
    private static List strings;

    /**
     * Store the choice group image elements of the open popup elements
     * set.<br>
     * 保存打开的弹出元素集的选项组图像元素。<br>
     */
    private static List images;

    /**
     * Task for closing and showing a new popup. 
     * 任务：关闭并显示一个新的弹出窗口。
     * 
     */
    private static ClosePopupElementsSetTask closePopupElementsSetTask;


    /* Prevent direct instantiation of this class. */
    private PopupChoiceGroupManager() {}

    /**
     * Return the popup handler to work with while the popup choice group is
     * visible. If no popup choice group is currently shown, a dummy handler
     * is returned.<br>
     * 返回在弹出选择组可见时使用的弹出处理程序。如果当前没有显示弹出选择组，则返回一个虚拟处理程序。<br>
     */
    public static synchronized PopupChoiceGroup getPopupHandler() {
        // Never null: popup starts as dummy and is only ever assigned dummy or a new
        // DefaultPopupChoiceGroup.
        return popup;
    }

    /**
     * Add another element to the choice group.<br>
     * 将另一个元素添加到选择组。<br>
     * 
     * @param element
     *            The new element string.<br>
     * @param image
     *            An <code>int</code> value giving the icon style of the image
     *            to show in front of the element string.<br>
     *            给出要显示在元素字符串前面的图像的图标样式的<code>int</code>值。<br>
     *            <code>0</code> if no image is to be shown.<br>
     * @param width
     *            The image's width in pixels.<br>
     * @param height
     *            The image's height in pixels.<br>
     * @see PopupChoiceGroup#showPopupChoiceGroup(List,List,int,int,int,int,int,int,boolean,boolean)
     *      PopupChoiceGroup.showPopupChoiceGroup()
     */
    public static void addPopupElement(String element, int image, int width,
            int height) {
        debug.println(3, "Add element: {0}, image: {1}",
            element, image);
        debug.println(3,
            "             width: {0}, height: {1}", width, height);
        // The flag starts true and is set again by each close, so the first add after a close
        // allocates fresh lists instead of clearing the old ones. The lists already handed to the
        // last popup are therefore never changed here.
        if (newPopupElementSet) {
        	// 初始化
            strings = new ArrayList(5);
            images = new ArrayList(5);
            newPopupElementSet = false;
        }
        // strings and images stay parallel: every element adds exactly one entry to each list, so
        // index i in both lists describes the same element.
        strings.add(element);
        if (image != 0) {
            images.add(
                new PopupChoiceGroup.ImageInfo(image, width, height));
        } else {
            // A null entry holds the place of an element without an image, so the two lists keep
            // the same indices.
            images.add(null);
        }
    }

    /**
     * Creates a new popup handler from the collected elements and displays
     * it. The next call to <code>addPopupElement()</code> starts a new
     * element set.<br>
     * <br>
     * 根据收集的元素创建一个新的弹出处理程序并显示它。<br>
     * 
     * @param selectedElem
     *            The index of the selected element of the item for whose
     *            elements the PopupChoiceGroup is shown.<br>
     * @param xPos
     *            The absolute x position of the upper left corner from which
     *            the popup choice group is to start painting.<br>
     * @param yPos
     *            The absolute y position of the upper left corner from which
     *            the popup choice group is to start painting.<br>
     * @param vWidth
     *            The width of the viewport.<br>
     * @param vHeight
     *            The height of the viewport.<br>
     * @param maxWidth
     *            The maximum pixel width of an image on the display
     *            device.<br>
     *            在显示设备上图像的最大像素宽度。<br>
     * @param tickerFlag
     *            <code>true</code> if the screen this PopupChoicegroup
     *            entered from has a <code>Ticker</code>.<br>
     *            如果从其进入的此PopupChoice组具有<code>Ticker</code>，则<code>true</code>。<br>
     * @param titleFlag
     *            <code>true</code> if the screen this PopupChoicegroup
     *            entered from has a <code>Title</code>.
     *            如果从其进入的此PopupChoice组具有<code>Title</code>，则<code>true</code>。
     * @see #synClosePopupElementsSet(int, int, int, int, int, int, boolean,
     *      boolean)
     */
    public static synchronized void closePopupElementsSet(int selectedElem, 
      int xPos, int yPos, int vWidth, int vHeight, int maxWidth,
      boolean tickerFlag, boolean titleFlag) {

        // Resetting the flag here means the next addPopupElement starts a new set. If no element
        // was added since the last close, the previous lists are shown again, and they are still
        // null if addPopupElement was never called.
        newPopupElementSet = true;
        // Both references point to the new handler. lastPopup outlives the reset of popup in
        // getPopupSelectionIndex and hidePopupChoiceGroup, so the selection can still be read
        // after the group is hidden.
        lastPopup = popup = new DefaultPopupChoiceGroup();
        popup.showPopupChoiceGroup(strings, images, 
          selectedElem, xPos, yPos, vWidth, vHeight, maxWidth, tickerFlag,
          titleFlag);
    }

    /**
     * Return the selected element's index of the last shown popup choice
     * group. The current popup handler is reset to the dummy handler.<br>
     * 返回最后显示的popup选择组中所选元素的索引，并将当前处理程序重置为虚拟处理程序。<br>
     * @see PopupChoiceGroup#getPopupSelectionIndex()
     *
     */
    public static synchronized int getPopupSelectionIndex() {
        // Key events go to the dummy from now on. The selection is still read from lastPopup, and
        // it is 0 if no popup was ever shown.
        popup = dummy;
        return lastPopup.getPopupSelectionIndex();

    }


    /**
     * Let the popup choice group hide itself and give up reference.
     * 隐藏popup选择组并放弃引用。
     */
    public static void hidePopupChoiceGroup() {
        // Only popup is dropped. lastPopup is kept so a later getPopupSelectionIndex still reports
        // the hidden group's selection.
        popup = dummy;
    }

 // Classes

    /**
     * A dummy popup choice group that shows nothing and ignores all
     * key events.
     * 
     * 虚拟popup选择组，不显示任何内容并忽略所有按键事件。
     * 
     */
    private static class DummyPopupChoiceGroup
      implements PopupChoiceGroup {

        /*
         * Does nothing.
         */
        public void showPopupChoiceGroup(List strings,
                List images, int selectedElem, int xPos, int yPos,
                int vWidth, int vHeight, int maxWidth, boolean tickerFlag,
                boolean titleFlag) {
        }

        /**
         * Always returns <code>0</code>.<br>
         * 始终返回<code>0</code>。<br>
         * 
         * @see PopupChoiceGroup#getPopupSelectionIndex()
         *      PopupChoiceGroup.getPopupSelectionIndex()
         */
        public int getPopupSelectionIndex() {
            // A caller that asks for a selection while no popup was ever shown gets index 0.
            return 0;
        }
        /**
         * Ignores the key press and returns false.
         * 忽略按键并返回false。
         * 
         * @see PopupChoiceGroup#keyPressed(int, InputEvent)
         *      PopupChoiceGroup.keyPressed()
         */
        public boolean keyPressed(int keyCode, InputEvent e) {
            return false;
        }
        
        /**
         * Ignores the key release and returns false.
         * 
         * @see PopupChoiceGroup#keyReleased(int, InputEvent)
         */
        public boolean keyReleased(int keyCode, InputEvent e) {
            return false;
        }
        
        /**
         * Ignores the key repeat and returns false.<br>
         * 忽略按键重复并返回false。<br>
         * 
         * @see PopupChoiceGroup#keyRepeated(int, InputEvent)
         *      PopupChoiceGroup.keyRepeated()
         */
        public boolean keyRepeated(int keyCode, InputEvent e) {
            return false;
        }
        /**
         * Ignores the typed character and returns false.<br>
         * 忽略输入的字符并返回false。<br>
         * 
         * @see PopupChoiceGroup#keyTyped(char, InputEvent)
         *      PopupChoiceGroup.keyTyped()
         */
        public boolean keyTyped(char keyChar, InputEvent e) {
            return false;
        }
    }
    
    /**
     * The Runnable class to invoke a new popup menu's initialization
     * on the Swing event dispatch thread.<br>
     * 可运行类，用于在Swing事件分发线程上调用新弹出菜单的初始化。<br>
     * 
     */
    private static class ClosePopupElementsSetTask
      implements Runnable {
        
        /** @see #closePopupElementsSet(int, int, int, int, int, int,
         *      boolean, boolean)
         */
        private int selectedElem, xPos, yPos, vWidth, vHeight;
        private int maxWidth;
        private boolean tickerFlag, titleFlag;
        
        /** 保存下一次执行的参数
         */
        public void setParams(int selectedElem, 
                int xPos, int yPos, 
                int vWidth, int vHeight, int maxWidth,
                boolean tickerFlag, boolean titleFlag) {
            
            this.selectedElem = selectedElem;
            this.xPos = xPos;
            this.yPos = yPos;
            this.vWidth = vWidth;
            this.vHeight = vHeight;
            this.maxWidth = maxWidth;
            this.tickerFlag = tickerFlag;
            this.titleFlag = titleFlag;
        }

        /** 执行
         */
        public synchronized void run() {
            // Runs on the Swing event dispatch thread, so the handler is created and shown there.
            // It still goes through the synchronized method, which guards the manager's static
            // state.
            PopupChoiceGroupManager.closePopupElementsSet(
               selectedElem, xPos, yPos, vWidth, vHeight, maxWidth,
               tickerFlag, titleFlag);
        }
    }

    /**
     * A replacement for 
     * {@link #closePopupElementsSet(int, int, int, int, int, int,
     *   boolean, boolean)} that runs it on the Swing event dispatch thread
     * and waits for it to finish.
     * closePopupElementsSet的替代方法，它在Swing事件分发线程上执行并同步等待其完成。
     * 
     * @see #closePopupElementsSet(int, int, int, int, int, int,
     *      boolean, boolean)
     * @see SwingUtilities#invokeAndWait(Runnable)
     */
    public static void synClosePopupElementsSet(int selectedElem, 
                int xPos, int yPos, 
                int vWidth, int vHeight,
                int maxWidth,
                boolean tickerFlag, 
                boolean titleFlag) {
        // A single task object is reused for every call, and setParams overwrites its fields each
        // time.
        if (closePopupElementsSetTask == null) {
            closePopupElementsSetTask = new ClosePopupElementsSetTask();
        }
        closePopupElementsSetTask.setParams(
             selectedElem, xPos, yPos, vWidth, vHeight, maxWidth,
             tickerFlag, titleFlag);
        try {
            // This blocks until run has finished. Swing's invokeAndWait throws an Error when
            // called on the event dispatch thread, so callers must be on another thread. On
            // interruption, or when the task throws, the method returns without notice.
            SwingUtilities.invokeAndWait(closePopupElementsSetTask);
        } catch (InterruptedException ie) {
        } catch (InvocationTargetException e) {
        }
    }
}
