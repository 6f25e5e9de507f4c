/*
 * Plain record of a level's size, jump, run duration, stopped and flying image names, and frame
 * names.
 */
package com.zaldaren.level;

import java.util.ArrayList;

/**
 * @class Level
 */
public final class Level
{
    public int width = 0;
    public int height = 0;
    public int jump = 0;
    public double runDuration = 0;
    public String stoppedImage = "";
    public String flyUpImage = "";
    public String flyDownImage = "";
    public ArrayList<String> frames = new ArrayList<String>();
}
