/*
 * A fixed stack of at most five UI frames. push stores three values in the next frame, setResult
 * writes a type-checked result into the top frame, and pop hands back the top frame.
 */
package Game;

public final class UiStack
{

	private static int top = -1;
	// each frame holds three pushed values and the returned result at [3]
	public static short frames[][] = new short[5][4];

	private static boolean isEmpty()
	{
		return top <= -1;
	}

	private static boolean isFull()
	{
		return top >= frames.length - 1;
	}

	public static short[] pop()
	{
		if(isEmpty())
		{
			return null;
		}
		// The live row is returned, not a copy, so the next push overwrites it.
		short frame[] = frames[top];
		top--;
		return frame;
	}

	public static void push(short level, short cell, short resultType)
	{
		if(!isFull())
		{
			top++;
			frames[top][0] = level;
			frames[top][1] = cell;
			frames[top][2] = resultType;
		} else
		{
			// On overflow a message is printed and the push is dropped.
			System.out.println("UI\u8C03\u7528\u6808\u4E0A\u6EA2");
			return;
		}
	}

	public static void setResult(short resultType, short result)
	{
		try
		{
			// A resultType of -1 skips the type check. A mismatch, or an empty stack, prints a
			// stack trace and leaves the result unset.
			if(resultType != frames[top][2] && resultType != -1)
			{
				throw new Exception("UI\u8FD4\u56DE\u503C\u7C7B\u578B\u4E0D\u5339\u914D");
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
			return;
		}
		frames[top][3] = result;
	}
}
