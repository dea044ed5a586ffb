package notification;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * This annotation indicates that the marked method is available to be called by Unity.
 */
@Target({ElementType.METHOD})
public @interface UnityCallable {

}
