/*
 * Stand-in for Crosswalk's web view (org.xwalk.core), a renderer that is not rebuilt here: marks
 * the methods of an object that the page's script may call.
 */
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
