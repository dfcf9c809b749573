package ar.talmetec.tecnico

/**
 * Library screens this file can switch between; visible only here.
 */
private enum class LibraryView { HOME, MANUALS, GUIDE, ITEM }
