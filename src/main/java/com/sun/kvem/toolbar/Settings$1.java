/*
 * An empty package-private class with no fields, methods or declared constructors.
 */
package com.sun.kvem.toolbar;

class Settings$1 {}
