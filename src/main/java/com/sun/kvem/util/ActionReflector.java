package com.sun.kvem.util;

import com.sun.kvem.environment.Debug;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * <code>ActionReflector</code> is an action listener that uses
 * Java reflection to handle string commands.
 */
public class ActionReflector implements ActionListener {

    /**
     * The object that will handle the messages.
     */
    private Object target;

    /**
     * The debug object.
     */
    private static final Debug debug = Debug.create(ActionReflector.class);

    /**
     * The signature for methods.
     */
    private static final Class signature[] = {};

    /**
     * The arguments for the methods.
     */
    private static final Object argv[] = {};

    /**
     * Create an ActionReflector.
     *
     * @param target the object to receive the commands
     */
    public ActionReflector(Object target) {
        this.target = target;
    }

    /**
     * Perform the command.  Specifically, this method attempts
     * to get the method identified in the action command and
     * invoke it.
     *
     * @param e the action event
     */
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        Class c = target.getClass();
        debug.println(2, "Calling {0} on {1}", command, c);

        try {
            // Get the method based on the signature being declared,
            // or if that fails, with the signature being public.
            Method method;
            try {
                // Trying declared methods first finds non-public methods of the target class
                // itself, and the fallback to getMethod finds inherited public ones. The signature
                // is empty, so only no-argument methods can be commands.
                method = c.getDeclaredMethod(command, signature);
                method.setAccessible(true);
            } catch (NoSuchMethodException e2) {
                method = c.getMethod(command, signature);
            }
            debug.println(3, "Calling {0}", method);

            // Invoke the method.
            method.invoke(target, argv);

        } catch (NoSuchMethodException e2) {
            Debug.warning("No method '" + command + "' in " + c);

        } catch (InvocationTargetException e2) {
            // The cause thrown inside the command is logged, not the reflection wrapper.
            debug.exception(1, e2.getTargetException());

        } catch (Exception e2) {
            debug.exception(1, e2);
        }
    }

}
