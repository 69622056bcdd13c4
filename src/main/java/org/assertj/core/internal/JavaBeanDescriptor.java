/*
 * Empty package-private class that holds no state and declares no members.
 */
package org.assertj.core.internal;

class JavaBeanDescriptor {
}
