/*
 * Holds four fixed static shops, each a 60-slot list of item ids, with 9999 in slots that were
 * never filled. lastItemIndex is the last used index, -1 when the shop is empty. addItem rejects
 * duplicates and full shops, and re-sorts all 60 slots with ArraySorter.sortShorts after each add.
 * Prices come from BagItem stat 1, halved unless fullPrice is set. save and load write and read
 * the count and the used ids through DataOutputStream and DataInputStream.
 */
package Game;

import Engine.Game.Bag.BagItem;
import Engine.Tools.ArraySorter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Shop {
         //  使用构造函数初始化商店
         public static Shop shopFirst = new Shop(GameStrings.shopNames[0], false);
         public static Shop shopSecond = new Shop(GameStrings.shopNames[1], false);
         public static Shop shopSpecial = new Shop(GameStrings.shopNames[2], true);// 特殊商店
         public static Shop shopThird = new Shop(GameStrings.shopNames[3], false);

         public String shopName;   // 商店名称字符串
         public int lastItemIndex = -1;   // 最后一个物品的索引
         public short[] itemIds;    // 存储可购买物品id的数组
         public boolean fullPrice = false;    // 价格标识：为 true 时按全价，否则半价
         public boolean isSpecial = false;    // 商店是否是特殊商店标识
         
         /**
          * fullPrice is not set here, so every shop starts at half price.
          */
         private Shop(String name, boolean special) {
	   this.shopName = name;
	   this.lastItemIndex = -1;
	   this.itemIds = new short[60];
	   for (int i = 0; i < 60; i ++)
	   	this.itemIds[i] = 9999;
	   this.isSpecial = special;
         }
         
         /**
          * Only slots 0..lastItemIndex are checked for duplicates. A duplicate or a full shop
          * prints a message and returns false.
          */
         public final boolean addItem(short id) {
                  if (!this.isFull()) {
                            for (int i = 0; i <= lastItemIndex; i++) {
                                     if (id == itemIds[i]) {
                                               System.out.println("ID为：" + id + "的物品已经存在于商店：" + shopName + "中");
                                               return false;
                                     }
                            }
                            lastItemIndex++;
                            itemIds[lastItemIndex] = id;
                            // The sort covers all 60 slots, including the 9999 fillers.
                            ArraySorter.sortShorts(itemIds);
                            return true;
                  }
                  System.out.println("商店：" + shopName + "已满");
                  return false;
         }
         
         private boolean isFull() {
                  // Index 59 is the last slot, so a shop holds at most 60 items.
                  if (lastItemIndex >= 59)
                           return true;
                  return false;
         }
         
         public final String getItemName(int i) {
                  return BagItem.nameOfId(itemIds[i]);
         }
         
         /**
          * Integer division rounds the half price down; for example a stat of 25 gives 12.
          */
         public final int getPrice(int i) {
                  if (fullPrice) {
                           return BagItem.getStatOf(itemIds[i], (byte) 1);
                  }
                  return BagItem.getStatOf(itemIds[i], (byte) 1) / 2;
         }
         
         // 保存商店物品数据
         public final boolean save(DataOutputStream stream) {
                  try {
                           // Format: one int with lastItemIndex, then lastItemIndex + 1 shorts. An
                           // empty shop writes only -1. On an IOException the stream may be partly
                           // written.
                           stream.writeInt(lastItemIndex);
                           
                           for (int i = 0; i <= lastItemIndex; i++) {
                                     stream.writeShort(itemIds[i]);
                           }
                           return true;
                  } catch (IOException e) {
                           e.printStackTrace();
                           return false;
                  }
         }
         
         // 加载商店物品数据
         public final boolean load(DataInputStream stream) {
                  try {
                           // Reads the same layout save writes: the int, then one short for each
                           // slot up to lastItemIndex. The remaining slots are refilled with 9999.
                           lastItemIndex = stream.readInt();
                           
                           for (int i = 0; i < itemIds.length; i++) {
                                     itemIds[i] = i <= lastItemIndex ? stream.readShort() : 9999;
                           }
                           return true;
                  } catch (IOException e) {
                           e.printStackTrace();
                           return false;
                  }
         }
}
