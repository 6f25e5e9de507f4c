/*
 * Holds the screen width and height as static fields, zero until assigned.
 */
package com.zaldaren.engine.core;

public final class Screen
{
    public static int width;
    public static int height;
}
