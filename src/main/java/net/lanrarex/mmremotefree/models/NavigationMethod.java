/*
 * Lists the two ways of switching between navigation views.
 */
package net.lanrarex.mmremotefree.models;

public enum NavigationMethod {
    Dropdown,
    Tab
}
