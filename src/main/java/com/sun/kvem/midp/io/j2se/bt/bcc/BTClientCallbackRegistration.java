/*
 * Subscribes or unsubscribes a BTClientCallback with a target object by reflection. It looks up
 * public methods by name and invokes them with the Bluetooth address fixed at construction.
 */
package com.sun.kvem.midp.io.j2se.bt.bcc;

import com.sun.jme.toolkit.remoting.client.api.CallbackRegistration;

import java.lang.reflect.Method;

public class BTClientCallbackRegistration implements CallbackRegistration<BTClientCallback, Object>  {

    private static final String REGISTER_BT_NEW_DEVICE_METHOD_NAME = "registerBTDeviceCallback";
    private static final String UNREGISTER_BT_DEVICE_METHOD_NAME = "unRegisterBTDeviceCallback";
    private long btAddr;

    public BTClientCallbackRegistration(long btAddr) {
        this.btAddr = btAddr;
    }

    public void registerWith(BTClientCallback callbackInstance, Object target) throws Exception {
        // getMethod matches exact parameter types (Long, not long), so a target whose method
        // differs throws NoSuchMethodException. Like any invocation failure, that exception
        // propagates to the caller.
        Method registerMethod = target.getClass().getMethod(REGISTER_BT_NEW_DEVICE_METHOD_NAME, Long.class, BTClientCallback.class);
        registerMethod.invoke(target, new Long(btAddr), callbackInstance);

    }

    public void unregisterFrom(BTClientCallback callbackInstance, Object target) throws Exception {
        Method unregisterMethod = target.getClass().getMethod(UNREGISTER_BT_DEVICE_METHOD_NAME, Long.class);
        // Unregistering is keyed only by the address; the callbackInstance argument is not passed
        // on.
        unregisterMethod.invoke(target, new Long(btAddr));

    }
}
