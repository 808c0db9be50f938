/*
 * Declares an empty class with no fields or methods.
 */
package com.example.webrecord;

public class  messagesHelper {

}
