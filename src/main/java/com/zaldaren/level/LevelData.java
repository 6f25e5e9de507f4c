/*
 * Plain record of a level grid: tile size and spacing, column and row counts, timing and maximum
 * score, background and sounds, the rows of cells, the avatar's start cell and a manager-level
 * flag.
 */
package com.zaldaren.level;

import java.util.ArrayList;

/**
 * @class LevelData
 */
public final class LevelData
{
    public int tileWidth = 0;
    public int tileHeight = 0;
    public int tileSpacing = 0;
    public int columnCount = 0;
    public int rowCount = 0;
    public int rateSeconds = 0;
    public int maxScore = 0;
    public String background = "";
    public String bgSound = "";
    public String deathSound = "";
    public ArrayList<Row> rows = new ArrayList<Row>();
    public int avatarColumn = 0;
    public int avatarRow = 0;
    public boolean managerLevel = false;
}
