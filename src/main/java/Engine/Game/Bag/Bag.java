/*
 * Holds up to 80 stacks of item ids and amounts for one owner and keeps them packed, sorted and
 * merged. Only the first count slots are live. addItem and removeItem change amounts and then call
 * compact, which drops empty stacks, sorts by id and merges neighbours up to each item's stat 16
 * limit. Queries sum amounts or count stacks by id, type or subtype. useItem and discardItem take
 * one unit out, then pass the item to the owner's applyItemBonuses or to the current LoadingScene
 * panel.
 */
package Engine.Game.Bag;

import Engine.Game.Object.GameObject;
import Game.LoadingScene;

public final class Bag
{
	
	private GameObject owner=null;
	/**
	 * Slot objects are reused: compact moves values with copyFrom instead of swapping references.
	 */
	private BagItem[]  items=new BagItem[80];
	private short 	   count=0;
	
	
	
	public Bag(GameObject o)
	{
		owner = o;
	}
	
	
	
	public Bag()
	{
		
	}
	
	
	// 取得背包中物品栏的数量
	public final short getCount()
	{
		return count;
	}
	
	/**
	 * Counts stacks, not units, so two stacks of the same id count as 2; a subtype of -1 matches
	 * any subtype.
	 */
	public final short countOf(short type,short subtype)
	{
		short num=0;
		for(int i = 0 ;i < count ; i++)
		{
			if(items[i].getType() == type)
			{
				if(subtype == -1)
				{
					num++;
				}
				else
				{
					if(items[i].getSubtype()==subtype)
					{
						num++;
					}
				}
			}
		}
		return num;
	}
	
	
	/**
	 * Writes matching slot indices from slot[0] on; the caller must size slot for the matches, for
	 * example from countOf, and entries past them keep their old values. A type of -1 writes
	 * nothing.
	 */
	public final void findSlots(short[] slot,short type,short subtype)
	{
		int id=0;
		if(type == -1)
		{return;}
		for(int i=0;i<count;i++)
		{
			
			if(items[i].getType()== type)
			{
				if(subtype == -1)
				{
					slot[id] = (short)i;
					id ++;
				}
				else
				{
					if(items[i].getSubtype() == subtype)
					{
						slot[id] = (short)i;
						id ++;
					}
				}
			}
		}
	}
	
	
	
	
	/**
	 * Called after every amount change; it removes empty stacks, sorts by id, merges neighbours of
	 * the same id up to the limit, then removes stacks the merge emptied.
	 */
	private void compact()
	{
	    int i, j, sCount;
	    
	    // 移除数量为0的物品
	    for (i = j = 0, sCount = this.count; i < this.count; ++i, ++j)
	    {
	        // i is where the next kept stack goes and j reads ahead past empty ones: amounts 3, 0,
	        // 2 become 3, 2 with count 2.
	        while (j < sCount && items[j].getAmount() == 0)
	        {
	            ++j;
	            --this.count;
	        }

	        if (j < sCount && i != j)
	        {
	            items[i].copyFrom(items[j]);
	        }
	    }
		
	    // 按编号排序
		for (i = 0; i < this.count; i++)
		{					    
	        for (j = 0; j < this.count -1 - i; j++)
	        {
	            if (items[j].getId() > items[j + 1].getId())
	            {
	                
	                // The copy holds items[j]'s values, since copyFrom overwrites fields and both
	                // slots keep their objects.
	                BagItem a = new BagItem(items[j]);
	                items[j].copyFrom(items[j + 1]);
	                items[j + 1].copyFrom(a);
	            }
	        }
        }
		
		// 合并相同物品，直至堆叠上限
		for (i = 0; i < this.count - 1; i++)
		{
			if (items[i].getId() == items[i + 1].getId()
			    && items[i].getAmount() < items[i].getRawStat(16))
			{
		        // With a limit of 10, stacks 7 and 2 become 9 and 0, while 7 and 6 become 10 and
		        // 3.
		        if (items[i].getAmount() + items[i + 1].getAmount() <= items[i].getRawStat(16))
		        {
		            items[i].setAmount(items[i].getAmount() + items[i + 1].getAmount());
		            items[i + 1].setAmount(0);
		        }
		        else
		        {
		            short n = (short)(items[i].getRawStat(16) - items[i].getAmount());
		            items[i + 1].setAmount(items[i + 1].getAmount() - n);
		            items[i].setAmount(items[i].getRawStat(16));
		        }
			}
		}

		
	    
	    
	    // Drops the stacks the merge left at zero.
	    for (i = j = 0, sCount = this.count; i < this.count; ++i, ++j)
	    {
	        while (j < sCount && items[j].getAmount() == 0)
	        {
	            ++j;
	            --this.count;
	        }

	        if (j < sCount && i != j)
	        {
	            items[i].copyFrom(items[j]);
	        }
	    }
	}
	
	
	
	
	public final BagItem getItem(int index)
	{
		// Index must be below 80; a slot that never held an item gives null.
		if(items[index]!=null)
		{
			return items[index];
		}
		return null;
	}
	
	
	public final short getItemId(int index)
	{
		if(items[index]!=null)
		{
			return items[index].getId();
		}
		return -1;
	}
	
	/**
	 * With a limit of 10, a stack of 7 plus 6 does not fit, so a new entry of 6 is added and
	 * compact turns the pair into 10 and 3.
	 */
	public final boolean addItem(int id, int amount) 
	{
		
	    for (int i = 0; i < count; i++) 
	    {
	    	
	    	// A matching stack that is full is passed over, so a new stack opens while slots are
	    	// free. A stack that would overflow falls through, and the new entry is split later by
	    	// compact.
	    	if(items[i].getId() == id)
	    	{
	    		if(items[i].isFull())
	    		{
	    			continue;
	    		}
	    		if(items[i].getAmount() + amount <= items[i].getRawStat(16))
	    		{
	    			items[i].setAmount(items[i].getAmount() + amount);
                    return true;
		        }
	            	
	    	}
	        
	    }

	    // False only when no existing stack took the amount and all 80 slots are live.
	    if(count >= 80){
        	return false; /* 空间不足 */
        }
	    items[count] = new BagItem(id, amount);
	    count++;
	    compact();
	    return true;
	}
	
	
	public final boolean addItem(BagItem item) 
	{
		
		// Adds one unit of the item's id, and refuses when the given stack is already at its
		// limit.
		if(item.isFull())
		{
			return false;
		}
		return addItem(item.getId(),1);
	}
	
	public final boolean removeItem(int id, int amount) 
	{
		
		int all = 0;
		
	    for (int i = 0; i < count; i++)
	    {
	        if (items[i].getId() == id)
	        {
	        	all += items[i].getAmount();
	        }
	    }

	    // Checking the total first means a failed call changes nothing.
	    if (all < amount)
	    {
	        return false;
	    }

	    int n = amount;

	    // Stacks 10 and 3, taking 12: the first drops to 0 with n at 2, the second to 1, and
	    // compact leaves one stack of 1.
	    for (int i = 0; i < count; i++)
	    {
	        if (items[i].getId() == id && n > 0)
	        {
	        	// This drains stacks front to back. Once n fits inside a stack the remainder comes
	        	// from it and nothing is left to take from later stacks.
	        	if(n>items[i].getAmount())
	        	{
	        		n -= items[i].getAmount();
		            items[i].setAmount(0);
	        	}
	        	else
	        	{
	        		items[i].setAmount(items[i].getAmount() - n);
	        		n = 0;
	        	}
	            
	        } 
	    }

	    compact();
	    return true;
	}

	
	
	public final boolean hasItems(int id, int amount) 
	{
	    int all = 0;

	    for (int i = 0; i < count; i++)
	    {
	        if (items[i].getId() == id)
	        {
	            all += items[i].getAmount();
	        }
	    }

	    if (all >= amount)
	    {
	        return true;
	    }

	    return false;
	}

	public final int countById(int id) 
	{
	    int all = 0;

	    for (int i = 0; i < count; i++)
	    {
	        if (items[i].getId() == id)
	        {
	            all += items[i].getAmount();
	        }
	    }

	    return all;
	}
	
	
	public final int getQuantity(int i)
	{
		if(items[i]!=null)
		{
			return items[i].getAmount();
		}
		return 0;
	}
	
	public final int getSize() {
		return count;
	}
	
	
	/**
	 * emptyVariant is returned for a slot that never held an item.
	 */
	public final  short getIconVariant(int index, short emptyVariant) 
	{
		if(items[index]!=null)
		{
			return (short)items[index].getIconVariant();
		}
		return emptyVariant;
	}
	
	
	public final String getName(int index)
	{
		if(items[index]!=null)
		{
			return items[index].getName();
		}
		return " ";
	}
	
	
	public final String getInfo(int index)
	{
		
		if(items[index]!=null)
		{
			return items[index].getDescription()+"|"+items[index].getExtra();
		}
		return " ";
	}
	
	
	public final boolean useItem(int index)
	{
		// Copied first, because removal compacts the slots and can overwrite the object at index.
		BagItem bagItem=new BagItem(getItem(index));
		if(removeItemAt(index,1))
		{
			
			// Type 0 applies the item to the owner and tells the panel, type 1 equips it, and
			// other types are only removed.
			switch(bagItem.getType())
			{
				case 0:
					owner.applyItemBonuses(bagItem);
					LoadingScene.currentPanel.onItemPickup(bagItem);
					break;
					
				case 1:
					LoadingScene.currentPanel.equipItem(bagItem);
					break;
					
				default:
					break;
			}
			return true;
		}
		
		return false;
		
	}
	
	
	
	private boolean removeItemAt(int index, int n) 
	{
		// Removes by id, so the unit comes from the lowest-indexed stack of that id, not
		// necessarily this slot.
		return removeItem(items[index].getId(),n);
	}
	
	
	public final boolean discardItem(BagItem item)
	{
		// Returns false for null or when no unit of the item's id is held.
		if(item == null)
		{
			return false;
		}
		if(removeItem(item.getId(),1))
		{
			owner.applyItemBonuses(item);
			return true;
		}
		return false;
	}

	
	public final  int sellItems(int i, int n) 
	{
		// 移除后物品栏会重新整理，需先取得单价
		short unitCost = items[i].getRawStat(2);
		
		if(removeItemAt(i, n))
		{
			// With a unit price of 25, selling 3 returns 75; -1 means the bag held fewer than n.
			return unitCost * n;
		}
		
		return -1;		
	}
	
	
	public final int getRawValue(int i, int n)
	{
		// Cast to short, so totals above 32767 wrap: 200 * 200 = 40000 gives -25536.
		return (short)(items[i].getRawStat(2)*n);
	}
	
	
	
}
