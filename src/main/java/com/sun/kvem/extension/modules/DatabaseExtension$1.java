package com.sun.kvem.extension.modules;

/**
 * Holds no members and declares no behaviour, so it carries no state.
 */
class DatabaseExtension$1 {}
