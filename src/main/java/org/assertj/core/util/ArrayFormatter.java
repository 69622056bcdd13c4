/*
 * Final package-private class with no members, usable only within its package.
 */
package org.assertj.core.util;

final class ArrayFormatter {
}
