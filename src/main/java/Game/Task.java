/*
 * Builds a quest from its 1-based number, using one row of rows and one row of
 * GameStrings.taskTable. The quest is then tracked as a kill-count goal (kind 0) or an
 * item-holding goal (kind 1). Every stage change is mirrored into EventPlayer.flags at index +
 * 249. checkCompletion hands a met goal to Player2.completeQuest.
 */
package Game;

import Engine.Game.Event.EventPlayer;
import Engine.Game.GameCore;

public final class Task
{

	public byte index = 0;
	public String title = "";
	public String label = "";
	public String detail = "";
	public String description = "";
	public byte kind = 0;
	public short counterIndex = 0;
	public short goal = 0;
	public short startValue = 0;
	public short itemId = -1;
	public short itemAmount = 0;
	/**
	 * Each row holds the task number, the kind, a counter or item id, and the goal amount; row n-1
	 * belongs to task n. For example, task 3 needs one of item 25.
	 */
	public static final short[][] rows = new short[][] {
		{
			1, 9, 6, 5
		}, {
			2, 0, 0, 3
		}, {
			3, 1, 25, 1
		}, {
			4, 9, 6, 5
		}, {
			5, 1, 6, 1
		}, {
			6, 1, 6, 1
		}, {
			7, 1, 9, 3
		}, {
			8, 1, 10, 3
		}, {
			9, 1, 11, 3
		}, {
			10, 1, 12, 1
		}, {
			11, 1, 13, 1
		}, {
			12, 9, 10, 25
		}, {
			13, 9, 13, 12
		}, {
			14, 1, 18, 1
		}, {
			15, 9, 6, 5
		}, {
			16, 9, 6, 5
		}, {
			17, 9, 6, 5
		}, {
			18, 9, 6, 5
		}, {
			19, 9, 6, 5
		}, {
			20, 9, 6, 5
		}, {
			21, 9, 6, 5
		}, {
			22, 9, 6, 5
		}, {
			23, 9, 6, 5
		}, {
			24, 9, 6, 5
		}, {
			25, 9, 6, 5
		}, {
			26, 0, 4, 3
		}, {
			27, 0, 9, 5
		}, {
			28, 0, 5, 8
		}, {
			29, 0, 13, 12
		}, {
			30, 1, 9, 3
		}, {
			31, 1, 10, 2
		}, {
			32, 1, 11, 1
		}, {
			33, 1, 12, 1
		}, {
			34, 1, 13, 1
		}, {
			35, 1, 20, 9
		}, {
			36, 1, 21, 3
		}, {
			37, 1, 22, 9
		}, {
			38, 1, 23, 3
		}, {
			39, 1, 25, 1
		}, {
			40, 1, 26, 1
		}
	};
	public byte stage = 0;

	Task()
	{
	}

	/**
	 * number must lie from 1 to 40. setup sets stage 1, and initProgress then moves it to 2.
	 */
	Task(byte number)
	{
		setup(
			number, (byte)rows[number - 1][1], GameStrings.taskTable[number - 1][0], GameStrings.taskTable[number - 1][1], GameStrings.taskTable[number - 1][2], GameStrings.taskTable[number - 1][3]);
		initProgress();
	}

	private void setup(byte number, byte taskKind, String taskTitle, String goalLine, String detailLine, String summary)
	{
		index = number;
		kind = taskKind;
		title = taskTitle;
		label = goalLine;
		detail = detailLine;
		description = summary;
		stage = 1;
		// the stage is mirrored into the event flags
		EventPlayer.flags[index + 249] = stage;
	}

	private boolean initProgress()
	{
		setStage((byte)2);
		switch(kind)
		{
		case 0:
			counterIndex = rows[index - 1][2];
			goal = rows[index - 1][3];
			// The kill count is captured here, so only later kills count. For example, task 26
			// uses counter 4: starting at 7, it completes at 10.
			startValue = Player2.killCounts[counterIndex];
			break;

		case 1:
			itemId = rows[index - 1][2];
			itemAmount = rows[index - 1][3];
			// Rows of kind 9 set no goal, so checkCompletion never completes them.
			break;
		}
		return true;
	}

	public final void setStage(byte newStage)
	{
		stage = newStage;
		EventPlayer.flags[index + 249] = stage;
	}

	public final void checkCompletion()
	{
		// Stage 5 is final, and nothing is checked after it.
		if(stage == 5)
		{
			return;
		}
		switch(kind)
		{
		case 0:
			if(Player2.killCounts[counterIndex] - startValue >= goal)
			{
				Player2.completeQuest(index);
			}
			break;

		case 1:
			if(GameCore.currentPanel.bag.hasItems(itemId, itemAmount))
			{
				Player2.completeQuest(index);
				break;
			}
			break;
		}
	}

	/**
	 * With withTag false the title is always bare. Otherwise stage 2 gets the first tag, stages 4 and
	 * 5 the second, and any other stage none.
	 */
	public final String getDisplayName(boolean withTag)
	{
		if(withTag)
		{
			switch(stage)
			{
			case 0:
			case 1:
			default:
				return title;

			case 2:
				return GameStrings.taskTags[0] + title;

			case 3:
				return title;

			case 4:
			case 5:
				return GameStrings.taskTags[1] + title;
			}
		} else
		{
			return title;
		}
	}

	public final String getInfoLine()
	{
		// For example, label A with detail B gives "  A|  B".
		return "  " + label + "|  " + detail;
	}
}
