/*
 * Plain record of an exit's image, position, size, obstacle flag, animation, frame count and
 * sound.
 */
package com.zaldaren.level;

/**
 * @class Exit
 */
public final class Exit
{
    public String imagePath = "";
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;
    public boolean obstacle = false;
    public String animation = "";
    public int frames = 0;
    public String sound = "";
}
