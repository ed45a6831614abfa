/*
 * Opens an input stream for a URI by trying, in turn, UtilProf's connection helper, the generic
 * Connector and a class resource, and keeps the open connection in nowCon so that close() or the
 * next connect() can release it. A relative name that fails is rebuilt once against the directory
 * of the referring URI and tried again. Security errors pass through unchanged; any other failure
 * closes what was opened and becomes an IOException naming the URI.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

class ConnectionURI {
	InputConnection nowCon;

	void close() {
		if (nowCon == null) {
			return;
		}
		try {
			nowCon.close();
		} catch (IOException e) {
		}
	}

	InputStream connect(String aname, String prev) throws IOException {
		boolean isErr = false;
		InputStream is = null;

		String msg = null;
		String name = aname;
		try {

			// Releases the connection left by an earlier call before nowCon is overwritten.
			close();

			int lp = 0;
			while (lp < 2) {

				nowCon = UtilProf.getURIConnection(name);
				if (nowCon != null) {
					is = nowCon.openDataInputStream();
				}
				if (is != null) {
					break;
				}

				try {
					// Failures here are swallowed so that the resource lookup below still gets a
					// chance.
					nowCon = (InputConnection) Connector.open(name, Connector.READ);
					is = nowCon.openDataInputStream();
				} catch (Exception e) {
				}
				if (is != null) {
					break;
				}

				is = (getClass()).getResourceAsStream(name);
				if (is != null) {
					break;
				}

				if (name.length() == 0) {
					break;
				}
				// An absolute name has no directory to fall back on, so the search stops with is
				// still null.
				if (name.charAt(0) == '/') {
					break;
				}
				// retry relative to the directory of the referring URI
				if (prev != null) {
					// For example, name "tex.png" with prev "/models/a.m3g" becomes
					// "/models/tex.png" for the second pass; if that also fails, its leading '/'
					// ends the loop.
					int sls = prev.lastIndexOf('/');
					if (sls != -1) {
						String n2 = prev.substring(0, sls + 1) + name;
						name = n2;
						++lp;
						continue;
					}
				}
				if (is != null) {
					break;
				}

				is = (getClass()).getResourceAsStream("/" + name);
				break;
			}

		} catch (SecurityException e) {
			isErr = true;
			throw e;
		} catch (Exception e) {
			isErr = true;
			String m = e.getMessage();
			if (m != null) {
				msg = m;
			}
		} finally {
			// Only on the error path is the partly opened stream and connection released; a
			// successful stream is returned open.
			if (isErr) {
				if (is != null) {
					try {
						close();
						is.close();
					} catch (Exception e) {
					}
				}
			}
		}

		if (isErr) {
			String madd = "can not open this URI= " + aname;
			if (msg == null) {
				Util3D.throwIOE(madd);
			}
			Util3D.throwIOE(msg + " ... " + madd);
		}
		return is;
	}
}
