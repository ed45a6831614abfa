/*
 * Declares an empty package-private class with no members.
 */
package com.sun.kvem.midp;

class CommandManager$1 {
}
