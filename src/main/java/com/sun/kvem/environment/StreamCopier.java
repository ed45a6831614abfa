/*
 * Copies bytes one at a time from an input stream into a buffered wrapper of an output stream
 * until end of stream. It flushes after each CR or LF, so output appears line by line. An
 * IOException ends the copy silently.
 */
package com.sun.kvem.environment;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamCopier implements Runnable 
{
	private final InputStream in;
	private final OutputStream out;

	public StreamCopier(InputStream in, OutputStream out)
	{
		this.in = in;
		this.out = new BufferedOutputStream(out);
	}

	public synchronized void run()
	{
		try
		{
			for (;;)
			{
				int i = in.read();
				switch (i)
				{
					case -1:
						return;
						
					// flush at every line break
					case '\r':
					case '\n':
						out.write(i);
						out.flush();
						break;
						
					default:
						out.write(i);
						break;
				}
			}
		}
		catch (IOException ioex)
		{
		}
	}
}
