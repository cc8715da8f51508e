/*
 * Has no fields, so only its type carries meaning to whoever receives it.
 */
package com.elsano.laumontshop;

public class TokenEvent {
}
