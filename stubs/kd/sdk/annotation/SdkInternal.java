/*
 * Stand-in for the host platform's SDK marker annotation (not part of this module).
 */
package kd.sdk.annotation;

public @interface SdkInternal {
}
