/*
 * Plain holder of one avatar's image path, position, size, obstacle flag and config text.
 */
package com.zaldaren.level;

/**
 * @class Avatar
 */
public final class Avatar
{
    public String imagePath = "";
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;
    public boolean obstacle = false;
    public String config = "";
}
