package com.zaldaren.level;

public final class SpriteState
{
    public String imagePath;
    public float x;
    public float y;
    public int repeatCount;
    public int priority;
    public boolean flipped;
    public String label;
    public boolean visible;
    
    public SpriteState() {
        this.imagePath = "";
        this.x = 0.0f;
        this.y = 0.0f;
        this.repeatCount = 0;
        this.priority = 0;
        this.flipped = false;
        this.label = "";
        this.visible = false;
    }
}
