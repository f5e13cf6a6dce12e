/*
 * Parses the event section of a caller-supplied stream into public static tables: a shared string
 * pool, then, for each event, a typed header, a list of typed steps and a list of actions whose
 * argument layout comes from argumentKinds. Each record becomes a short array whose slot 0 holds
 * its type code, with strings replaced by their index in the pool. Reading is strictly sequential,
 * so the order of reads in load is the data format, and the stream is left open for the caller.
 */
package Engine.Game.Event;

import Engine.Tools.StreamReader;

import java.io.DataInputStream;

public final class EventLoader {
    public static String[] strings;
    public static short[][] eventHeaders;
    public static short[][][] eventSteps;
    public static short[][][] eventActions;
    // Per action type, how each argument is stored: 1 = short, 2 = byte, 10 = string index
    private static final int[][] argumentKinds = {{1, 1, 1, 1, 1, 1, 1, 10}, {1, 1, 1, 1, 1, 1, 1, 10, 10}, {1, 2, 2}, {1, 2, 2}, {1, 1, 1, 1, 2, 2}, {1, 1, 1, 1, 1, 2, 2}, {1, 1}, {1, 1, 1}, {1, 1, 1}, {2, 1, 1, 1, 1}, {2, 1}, {2, 2}, {2}, {1, 1}, {2, 1, 1, 1, 1, 1, 1, 1}, {2}, {2, 2, 2}, {1, 1, 2}, {1, 1, 2}, {1, 1, 2}, {1}, {1, 1, 1}, {1}, {1, 1, 1, 1, 1, 1, 1, 10}, {2}, {2, 1, 2}, {2}, {2, 10}, {1}, {1, 1, 2}, {10, 1}, {1, 1, 2, 2}, {2}, {1, 1}, {1, 1}, {2}, {2}, {1, 1, 1}, {1}, {2}, {1, 2}, {1}, {1}, {1, 1, 1, 10}, {1}, {2}, {2, 1}, {2}, {1, 1, 1, 1, 1}, {2}, {2, 1, 1, 1, 1}, {1}, {2, 2, 2, 1, 1, 1, 1, 2, 1, 1, 10}, {1, 1, 1, 1, 2, 1, 1, 10}, {2, 1, 2, 2}, {1}};

    public static void load(DataInputStream dis) {
        try {
            int count;
            // The pool size comes first and must cover every kind-10 argument in all events,
            // because strings are filled in stream order through stringIndex and running past the
            // end throws and ends loading.
            strings = new String[count = StreamReader.readUnsignedShort(dis)];
            int stringIndex = 0;
            eventHeaders = new short[count = StreamReader.readUnsignedShort(dis)][];
            eventSteps = new short[count][][];
            eventActions = new short[count][][];
            for (int k = 0; k < count; ++k) {
                // Header type 0 has no payload; type 1 adds four shorts and a byte, and type 2
                // adds the same plus a second byte. Any other type leaves the header null and
                // reads nothing more for it.
                switch (StreamReader.readUnsignedByte(dis)) {
                    case 0: {
                        EventLoader.eventHeaders[k] = new short[1];
                        EventLoader.eventHeaders[k][0] = 0;
                        break;
                    }
                    case 1: {
                        EventLoader.eventHeaders[k] = new short[6];
                        EventLoader.eventHeaders[k][0] = 1;
                        for (int l = 1; l <= 4; ++l) {
                            EventLoader.eventHeaders[k][l] = (short)StreamReader.readUnsignedShort(dis);
                        }
                        EventLoader.eventHeaders[k][5] = (short)StreamReader.readUnsignedByte(dis);
                        break;
                    }
                    case 2: {
                        EventLoader.eventHeaders[k] = new short[7];
                        EventLoader.eventHeaders[k][0] = 2;
                        for (int l = 1; l <= 4; ++l) {
                            EventLoader.eventHeaders[k][l] = (short)StreamReader.readUnsignedShort(dis);
                        }
                        EventLoader.eventHeaders[k][5] = (short)StreamReader.readUnsignedByte(dis);
                        EventLoader.eventHeaders[k][6] = (short)StreamReader.readUnsignedByte(dis);
                    }
                }
                // Step and action counts are cast to short, so each must stay below 32768.
                short stepCount = (short)StreamReader.readUnsignedShort(dis);
                EventLoader.eventSteps[k] = new short[stepCount][];
                for (int l = 0; l < stepCount; ++l) {
                    // Every known step type makes four slots, but stream order differs from slot
                    // order: a byte goes to slot 2, a short to slot 1, then slot 3. Type 0 reads
                    // slot 3 as a byte and types 1 to 3 read it as a short, so types 1, 2 and 3
                    // differ only in slot 0. An unknown type leaves the step null.
                    switch (StreamReader.readUnsignedByte(dis)) {
                        case 0: {
                            EventLoader.eventSteps[k][l] = new short[4];
                            EventLoader.eventSteps[k][l][0] = 0;
                            EventLoader.eventSteps[k][l][2] = (short)StreamReader.readUnsignedByte(dis);
                            EventLoader.eventSteps[k][l][1] = (short)StreamReader.readUnsignedShort(dis);
                            EventLoader.eventSteps[k][l][3] = (short)StreamReader.readUnsignedByte(dis);
                            break;
                        }
                        case 1: {
                            EventLoader.eventSteps[k][l] = new short[4];
                            EventLoader.eventSteps[k][l][0] = 1;
                            EventLoader.eventSteps[k][l][2] = (short)StreamReader.readUnsignedByte(dis);
                            EventLoader.eventSteps[k][l][1] = (short)StreamReader.readUnsignedShort(dis);
                            EventLoader.eventSteps[k][l][3] = (short)StreamReader.readUnsignedShort(dis);
                            break;
                        }
                        case 2: {
                            EventLoader.eventSteps[k][l] = new short[4];
                            EventLoader.eventSteps[k][l][0] = 2;
                            EventLoader.eventSteps[k][l][2] = (short)StreamReader.readUnsignedByte(dis);
                            EventLoader.eventSteps[k][l][1] = (short)StreamReader.readUnsignedShort(dis);
                            EventLoader.eventSteps[k][l][3] = (short)StreamReader.readUnsignedShort(dis);
                            break;
                        }
                        case 3: {
                            EventLoader.eventSteps[k][l] = new short[4];
                            EventLoader.eventSteps[k][l][0] = 3;
                            EventLoader.eventSteps[k][l][2] = (short)StreamReader.readUnsignedByte(dis);
                            EventLoader.eventSteps[k][l][1] = (short)StreamReader.readUnsignedShort(dis);
                            EventLoader.eventSteps[k][l][3] = (short)StreamReader.readUnsignedShort(dis);
                        }
                    }
                }
                short actionCount = (short)StreamReader.readUnsignedShort(dis);
                EventLoader.eventActions[k] = new short[actionCount][];
                for (int l = 0; l < actionCount; ++l) {
                    // The type indexes argumentKinds, so a type past the end of that table throws
                    // and stops the rest of loading.
                    short actionType = (short)StreamReader.readUnsignedShort(dis);
                    // One slot per argument plus slot 0 for the type: type 2, with kinds {1, 2,
                    // 2}, reads a short and then two bytes into a four-slot array.
                    EventLoader.eventActions[k][l] = new short[EventLoader.argumentKinds[actionType].length + 1];
                    EventLoader.eventActions[k][l][0] = actionType;
                    for (int arg = 0; arg < EventLoader.argumentKinds[actionType].length; ++arg) {
                        switch (EventLoader.argumentKinds[actionType][arg]) {
                            case 1: {
                                EventLoader.eventActions[k][l][arg + 1] = (short)StreamReader.readUnsignedShort(dis);
                                break;
                            }
                            case 2: {
                                EventLoader.eventActions[k][l][arg + 1] = (short)StreamReader.readUnsignedByte(dis);
                                break;
                            }
                            // Kind 10 reads a string into the pool and stores its pool index
                            // instead: type 27 with stringIndex at 4 yields {27, b, 4}, and
                            // stringIndex becomes 5.
                            case 10: {
                                strings[stringIndex] = StreamReader.readString(dis);
                                EventLoader.eventActions[k][l][arg + 1] = (short)stringIndex++;
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
            // On failure the trace is printed and loading stops; events after the failing one stay
            // null in arrays already sized for all of them.
            exception.printStackTrace();
        }
    }
}
