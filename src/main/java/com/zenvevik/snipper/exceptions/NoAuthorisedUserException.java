/*
 * Checked exception with no fields or message of its own.
 */
package com.zenvevik.snipper.exceptions;

public class NoAuthorisedUserException extends Exception {

    private static final long serialVersionUID = 8208076446615351573L;

}
