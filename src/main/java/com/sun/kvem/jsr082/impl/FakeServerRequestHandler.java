/*
 * Adds nothing to ServerRequestHandler; GOEP push listeners pass it to acceptAndOpen.
 */
package com.sun.kvem.jsr082.impl;

import com.sun.kvem.obex.ServerRequestHandler;

class FakeServerRequestHandler extends ServerRequestHandler {
}
