/*
 * Declares an empty final class with no members or behavior.
 */
package com.mivorio.dev137436.app374479;

public final class Placeholder {
}
