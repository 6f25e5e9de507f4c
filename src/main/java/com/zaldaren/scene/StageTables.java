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
                stageTable = GameState.stageTable1;
                break;
            case 2:
                stageTable = GameState.stageTable2;
                break;
            case 3:
                stageTable = GameState.stageTable3;
                break;
            case 4:
                stageTable = GameState.stageTable4;
                break;
            case 5:
                stageTable = GameState.stageTable5;
                break;
        }

        return stageTable;
    }
}
