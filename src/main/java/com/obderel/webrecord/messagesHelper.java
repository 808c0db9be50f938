/*
 * Declares an empty helper class with no members.
 */
package com.obderel.webrecord;

public class messagesHelper {
}
