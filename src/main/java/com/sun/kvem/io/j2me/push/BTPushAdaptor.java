/*
 * Marks a Bluetooth push adaptor as something a thread can run.
 */
package com.sun.kvem.io.j2me.push;

public interface BTPushAdaptor extends java.lang.Runnable
{
	
}
