/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.sun.kvem.netmon.gui;

class HexViewPanelHelper {}
