package com.elsano.laumontshop;

/**
 * Posted on the main thread only when the network goes from up to down.
 */
public class NoInternetEvent {
}
