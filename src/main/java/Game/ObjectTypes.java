/*
 * Maps an object's animation id to a category number through a linear search of typeTable.
 * isBlocking then derives from that category whether the object blocks. Machine casts category 5
 * objects to Monster.
 */
package Game;

public final class ObjectTypes
{

	// pairs of object type and its category
	public static final int typeTable[][] = {
		{21, 5}, {87, 5}, {64, 5}, {31, 5}, {88, 5}, {104, 5}, {107, 5}, {65, 5}, {66, 5},
		{97, 5}, {98, 5}, {34, 5}, {120, 5}, {121, 5}, {122, 5}, {123, 5}, {127, 5}, {129, 5}, {130, 5}, {131, 5},
		{125, 5}, {85, 5}, {69, 5}, {140, 5}, {141, 5}, {4, 1}, {6, 2}, {7, 2}, {8, 2}, {9, 2}, {14, 2}, {22, 2},
		{105, 2}, {30, 2}, {15, 2}, {51, 2}, {67, 2}, {2, 2}, {3, 2}, {68, 2}, {100, 2}, {102, 2}, {101, 2},
		{103, 2}, {113, 2}, {115, 2}, {118, 2}, {116, 2}, {126, 2}, {128, 2}, {124, 2}, {132, 2}, {133, 2}, {70, 7},
		{38, 7}, {134, 7}, {12, 7}, {13, 7}, {54, 7}, {136, 8}, {33, 3}, {89, 3}, {106, 4}, {108, 4}, {-1, 9}
	};

	public static int lookupType(int type)
	{
		// An unknown id gives 0, and the first matching row wins. The {-1, 9} row gives category 9
		// to id -1.
		int category = 0;
		for(int k = 0; k < typeTable.length; k++)
		{
			if(typeTable[k][0] == type)
			{
				category = typeTable[k][1];
				break;
			}
		}

		return category;
	}

	public static boolean isBlocking(short type)
	{
		switch(lookupType(type))
		{
		case 0:
		case 3:
		case 4:
		case 5:
		case 9:
			return false;

		case 1:
		case 2:
		case 7:
		case 8:
			return true;

		// Category 6, and any other category not listed, counts as blocking.
		default:
			return true;
		}
	}
}
