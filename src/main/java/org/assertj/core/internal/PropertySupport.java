/*
 * Singleton holder whose shared instance, returned by instance(), carries a JavaBeanDescriptor.
 */
package org.assertj.core.internal;

public class PropertySupport {
  
  private static final PropertySupport INSTANCE = new PropertySupport();
  
  JavaBeanDescriptor javaBeanDescriptor = new JavaBeanDescriptor();
  
  public static PropertySupport instance() {
    return INSTANCE;
  }
  
  PropertySupport() {
  }
}
