package com.sun.kvem.global;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A resource's read must accept exactly the bytes its own write produced; each type defines its
 * format.
 */
public interface SerializableResource {

	// The following pair of methods define how a resource is to stored
	// while providing a unified interface to different types of resources.
	// A resource should define how it is to be stored into and read from a streams
	public void read(InputStream is) throws IOException, ResourceException;
	public void write(OutputStream os) throws IOException, ResourceException;

}
