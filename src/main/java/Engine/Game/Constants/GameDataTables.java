/*
 * Loads fixed game tables from the bundled /data.db resource into public static arrays, and
 * evaluates level-scaled formulas from one of them. loadData reads one stream section by section,
 * each section starting with an unsigned-short count, so the sections must appear in exactly this
 * order and loadData must run before any table or evaluateFormula is used. Values are read
 * unsigned but stored as short, so entries above 32767 read back negative unless masked with
 * 0xFFFF, as evaluateFormula does.
 */
package Engine.Game.Constants;

import Engine.Game.GameConstants;
import Engine.Tools.MathUtil;
import Engine.Tools.StreamReader;

import java.io.DataInputStream;

public final class GameDataTables implements GameConstants {
    public static String[] gameDataString;
    public static short[][] entityStats;
    public static String[] secondaryTexts;
    public static short[][] secondaryStats;
    public static short[][] formulaParams;
    public static short[][] formulaRows;
    public static short[][] unitStats;
    public static short[][][] unitFrames;
    public static short[][] waypoints;

    public static void loadData() {
        try {
            DataInputStream dis;
            int recordCount;
            // Each entity record is four strings followed by 19 unsigned shorts, so gameDataString
            // holds four slots per entity: entity 3 uses gameDataString[12..15].
            gameDataString = new String[(recordCount = StreamReader.readUnsignedShort(dis = StreamReader.openResource("/data.db"))) * 4];
            entityStats = new short[recordCount][19];
            for (int j = 0; j < recordCount; ++j) {
                GameDataTables.gameDataString[j * 4] = StreamReader.readString(dis);
                GameDataTables.gameDataString[j * 4 + 1] = StreamReader.readString(dis);
                GameDataTables.gameDataString[j * 4 + 2] = StreamReader.readString(dis);
                GameDataTables.gameDataString[j * 4 + 3] = StreamReader.readString(dis);
                for (int k = 0; k < 19; ++k) {
                    GameDataTables.entityStats[j][k] = (short)StreamReader.readUnsignedShort(dis);
                }
            }
            // Each secondary record is a string, 11 shorts, then another string; the two strings
            // go to secondaryTexts[j*2] and [j*2+1], so record 3 uses slots 6 and 7.
            secondaryTexts = new String[(recordCount = StreamReader.readUnsignedShort(dis)) * 2];
            secondaryStats = new short[recordCount][11];
            for (int j = 0; j < recordCount; ++j) {
                GameDataTables.secondaryTexts[j * 2] = StreamReader.readString(dis);
                for (int k = 0; k < 11; ++k) {
                    GameDataTables.secondaryStats[j][k] = (short)StreamReader.readUnsignedShort(dis);
                }
                GameDataTables.secondaryTexts[j * 2 + 1] = StreamReader.readString(dis);
            }
            formulaParams = new short[recordCount = StreamReader.readUnsignedShort(dis)][9];
            for (int j = 0; j < recordCount; ++j) {
                for (int k = 0; k < 9; ++k) {
                    GameDataTables.formulaParams[j][k] = (short)StreamReader.readUnsignedShort(dis);
                }
            }
            // Rows vary in length: two header shorts, a body length, then the body. The headers
            // sit in slots 0 and 1 ahead of the body, so headers 5 and 7 with body length 3 give
            // {5, 7, b0, b1, b2}, and an empty body gives a two-slot row.
            formulaRows = new short[recordCount = StreamReader.readUnsignedShort(dis)][];
            for (int j = 0; j < recordCount; ++j) {
                int bodyLength;
                int firstHeader = StreamReader.readUnsignedShort(dis);
                int secondHeader = StreamReader.readUnsignedShort(dis);
                GameDataTables.formulaRows[j] = new short[(bodyLength = StreamReader.readUnsignedShort(dis)) + 2];
                GameDataTables.formulaRows[j][0] = (short)firstHeader;
                GameDataTables.formulaRows[j][1] = (short)secondHeader;
                for (int k = 0; k < bodyLength; ++k) {
                    GameDataTables.formulaRows[j][k + 2] = (short)StreamReader.readUnsignedShort(dis);
                }
            }
            // This block is read and discarded
            short entryCount = (short)StreamReader.readUnsignedShort(dis);
            // Each entry is two size bytes followed by width*height*2 bytes, so a 4 by 3 entry
            // skips 24 bytes; the skip keeps the stream aligned for the unit section.
            for (int j = 0; j < entryCount; ++j) {
                int width = StreamReader.readUnsignedByte(dis);
                int height = StreamReader.readUnsignedByte(dis);
                for (int i = 0; i < width * height * 2; ++i) {
                    StreamReader.readUnsignedByte(dis);
                }
            }
            // Rows are 14 wide but only 12 values are read, so slots 12 and 13 stay 0. The count
            // is cast to short, so it must stay below 32768 to give a non-negative array size.
            unitStats = new short[entryCount = (short)StreamReader.readUnsignedShort(dis)][14];
            unitFrames = new short[entryCount][][];
            for (int j = 0; j < entryCount; ++j) {
                short frameCount;
                for (int k = 0; k < 12; ++k) {
                    GameDataTables.unitStats[j][k] = (short)StreamReader.readUnsignedShort(dis);
                }
                // Each unit has its own frame count, and each frame is a block of 10 shorts.
                unitFrames[j] = new short[frameCount = (short)StreamReader.readUnsignedShort(dis)][10];
                for (int k = 0; k < frameCount; ++k) {
                    for (int slot = 0; slot < 10; ++slot) {
                        GameDataTables.unitFrames[j][k][slot] = (short)StreamReader.readUnsignedShort(dis);
                    }
                }
            }
            waypoints = new short[entryCount = (short)StreamReader.readUnsignedShort(dis)][];
            for (int j = 0; j < entryCount; ++j) {
                short pointCount;
                GameDataTables.waypoints[j] = new short[pointCount = (short)StreamReader.readUnsignedShort(dis)];
                for (int k = 0; k < pointCount; ++k) {
                    GameDataTables.waypoints[j][k] = (short)StreamReader.readUnsignedShort(dis);
                }
            }
            dis.close();
        } catch (Exception exception) {
            // Any read failure prints the trace and ends loading; tables assigned before the
            // failure keep what was read, and later tables keep their earlier values.
            exception.printStackTrace();
        }
    }

    /**
     * The row holds nine coefficients; level must be non-zero because of the division by level.
     * With row {2,3,0,0,5,1,6,0,0} and level=2 the result is 2*3*3 + 10 + 1 + 3 = 32, plus the
     * random term.
     */
    public static int evaluateFormula(int row, int level) {
        int result = 0;
        // Masking undoes the signed storage, so a stored -1 is used as 65535.
        int powerTerm = formulaParams[row][0] & 0xFFFF;
        // Repeated multiplication gives p0 * p1^level in int arithmetic, which can overflow for
        // a large level.
        for (int i = 0; i < level; ++i) {
            powerTerm *= formulaParams[row][1] & 0xFFFF;
        }
        result += powerTerm;
        result += level * level * level * (formulaParams[row][2] & 0xFFFF);
        result += level * level * (formulaParams[row][3] & 0xFFFF);
        result += level * (formulaParams[row][4] & 0xFFFF);
        result += formulaParams[row][5] & 0xFFFF;
        // Integer division truncates: p6=7 at level 2 adds 3. At level 0 the loop above leaves
        // powerTerm as p0, but this division throws.
        result += (formulaParams[row][6] & 0xFFFF) / level;
        // p7 and p8 are passed to MathUtil.randomInRange, and its result is the only term not
        // fixed by row and level.
        result += MathUtil.randomInRange(formulaParams[row][7] & 0xFFFF, formulaParams[row][8] & 0xFFFF);
        return result;
    }
}
