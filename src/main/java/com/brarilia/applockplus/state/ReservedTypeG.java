/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.brarilia.applockplus.state;

public class ReservedTypeG {
}
