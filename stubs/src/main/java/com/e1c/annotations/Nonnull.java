// Stand-in for an outside annotation library that can't be had: marks a result that is never null.
package com.e1c.annotations;

import java.lang.annotation.Documented;

/**
 * The annotated method never returns null.
 */
@Documented
public @interface Nonnull {
}
