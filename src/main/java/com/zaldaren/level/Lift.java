/*
 * Holds one lift read by LevelLoader: image, scaled position and size, label and target text.
 */
package com.zaldaren.level;

/**
 * @class Lift
 */
public final class Lift
{
    public String image = "";
    public float posX = 0;
    public float posY = 0;
    public int width = 0;
    public int height = 0;    
    public String label = "";
    public String target = "";
}
