// Stand-in for the ActiveAndroid ORM's @Table: names the SQLite table a Model subclass is stored
// in. A model without it is stored in a table named after its simple class name.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    String name();
}
