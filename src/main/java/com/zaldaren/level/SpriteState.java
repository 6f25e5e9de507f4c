/*
 * Mutable holder for one sprite's image path, position, size, flip setting and background and
 * obstacle flags; the constructor starts every field at empty, zero or false.
 */
package com.zaldaren.level;

public final class SpriteState
{
    public String imagePath;
    public float x;
    public float y;
    public int width;
    public int height;
    public boolean background;
    public String flip;
    public boolean obstacle;
    
    public SpriteState() {
        this.imagePath = "";
        this.x = 0.0f;
        this.y = 0.0f;
        this.width = 0;
        this.height = 0;
        this.background = false;
        this.flip = "";
        this.obstacle = false;
    }
}
