package net.lanrarex.mmremotefree.models;

public final class LibraryNode$$ExternalSyntheticBackport0 {}
