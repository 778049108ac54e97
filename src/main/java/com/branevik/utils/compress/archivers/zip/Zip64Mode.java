package com.branevik.utils.compress.archivers.zip;

/** When a zip being written gets Zip64 records. */
public enum Zip64Mode {
	Always, Never, AsNeeded, AlwaysWithCompatibility
}
