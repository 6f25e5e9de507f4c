/*
 * Maps a stage index from 1 to 5 to the matching progress array in GameState; any other index
 * returns null. The array itself is returned, not a copy, so writes through it change GameState.
 */
package com.zaldaren.scene;

import com.zaldaren.engine.core.GameState;

final class StageTables
{
    private StageTables()
    {

    }

    public static int[] getStageTable(int index)
    {
        int[] stageTable = null;

        switch (index)
        {
            case 1:
                stageTable = GameState.securityProgress;
                break;
            case 2:
                stageTable = GameState.secretaryProgress;
                break;
            case 3:
                stageTable = GameState.managerProgress;
                break;
            case 4:
                stageTable = GameState.ceoProgress;
                break;
            case 5:
                stageTable = GameState.janitorProgress;
                break;
        }

        return stageTable;
    }
}
