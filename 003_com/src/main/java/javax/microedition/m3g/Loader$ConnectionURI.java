package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

/**
 * class to determine the URI & load specified file.
 */
class ConnectionURI {
	InputConnection	nowCon;
	void close() {
		if (nowCon == null) return;
		try {
			nowCon.close();
		} catch (IOException e) {}
	}
	// get the InputStream described by URI
	InputStream connect(String aname, String prev) throws IOException {
		boolean	isErr = false;
		InputStream is = null;
		String	msg = null;
		String	name = aname;
		try {
		  close();
		  // the second pass retries with the name resolved against the previous URI
		  for (int lp = 0; lp < 2; lp++) {
			nowCon = UtilProf.getURIConnection(name);
			if (nowCon != null) is = nowCon.openDataInputStream();
			if (is != null) break;

			try {
				nowCon = (InputConnection)Connector.open(name, Connector.READ);
				is = nowCon.openDataInputStream();
			} catch (Exception e) {
			}
			if (is != null) break;

			is = this.getClass().getResourceAsStream(name);
			if (is != null) break;
			if (name.length() != 0 && name.charAt(0) != '/') {
				if (prev != null) {
					int sls = prev.lastIndexOf('/');
					if (sls != -1) {
						String n2 = prev.substring(0,sls+1) + name;
						name = n2;
						continue;
					}
				}
				if (is != null) break;
				is = this.getClass().getResourceAsStream("/" + name);
				break;
			} else break;
		  }

		} catch (SecurityException e) {
			isErr = true;
			throw e;
		} catch (Exception e) {
			isErr = true;
			String m = e.getMessage();
			if (m != null) msg = m;
		} finally {
			if (isErr && is != null) try {
				this.close();
				is.close();
			} catch (Exception e) {
			}
		}
		if (isErr) {
			String madd = "cannot open this URI= " + aname;
			if (msg == null) Util3D.throwIOE(madd);
			Util3D.throwIOE(msg + " ... " + madd);
		}
		return is;
	}
}
