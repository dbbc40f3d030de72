/*
 * Defines three constants, Home, Up and Nothing, ordered by declaration.
 */
package net.lanrarex.mmremotefree.activities;

public enum HomeActions {
	Home,
	Up,
	Nothing
}
