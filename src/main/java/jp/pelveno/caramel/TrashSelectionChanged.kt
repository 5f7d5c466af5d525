package jp.pelveno.caramel

/**
 * Private and carries no message, so it works only as a signal inside this file.
 */
private class TrashSelectionChanged : Exception()
