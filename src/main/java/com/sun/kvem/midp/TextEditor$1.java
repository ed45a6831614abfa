/*
 * Declares an empty package-private class that has no fields, methods or behavior.
 */
package com.sun.kvem.midp;

class TextEditor$1 {}
