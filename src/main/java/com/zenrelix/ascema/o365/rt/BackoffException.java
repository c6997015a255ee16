/*
 * Checked exception type with no fields or constructors of its own.
 */
package com.zenrelix.ascema.o365.rt;

public class BackoffException extends Exception {

}
