/*
 * Separates single-document picks from tree roots; SelectionStore stores the name before "|" and
 * parses it back with valueOf.
 */
package com.dalnotia.phonebackup

enum class SelectionKind {
    FILE,
    TREE
}
