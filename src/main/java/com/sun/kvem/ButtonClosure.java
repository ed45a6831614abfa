/*
 * Declares an empty package-private class with no fields, methods or behavior.
 */
package com.sun.kvem;

class ButtonClosure {}
