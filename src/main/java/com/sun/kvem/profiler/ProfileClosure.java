/*
 * Declares an empty package-private class with no members.
 */
package com.sun.kvem.profiler;

class ProfileClosure {}
