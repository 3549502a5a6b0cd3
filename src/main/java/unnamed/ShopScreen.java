/*
 * Runs a shop screen: a three-entry main menu (state 0) leads to a buy list (state 1) or a sell
 * list (state 2), and handleKey moves between them while drawScreen paints whichever state is
 * current. On entering a list, handleKey picks items from dataModel according to shopType and
 * fills itemOrder, so the entry under visible row r is items[itemOrder[scrollOffset+r]] in both
 * methods. Lists longer than four entries are seen through a four-row window that scrolls and
 * wraps. Buying and selling go through each Item's buy and sell, and a failed buy raises a message
 * that the next key press dismisses.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

//商店界面
public final class ShopScreen
{
  /**
   * Their order matches menuCursor in handleKey: 0 buys, 1 sells, 2 leaves.
   */
  private final String[] menuLabels={"购买","贩卖","取消"};
  private Item[] items;
  /**
   * Maps a list position to an index into items; it is replaced together with items whenever a
   * list is entered or rebuilt.
   */
  private byte[] itemOrder;
  /**
   * Chosen by messageIndex; handleKey sets 0 or 1 from the result of buy.
   */
  private final String[] messages={"金钱不足","数目已满","无法贩卖"};
  /**
   * screenState 0 is the main menu, 1 buying, 2 selling; rowCursor is the highlighted visible row
   * and scrollOffset the list position on the top row.
   */
  private byte screenState,itemCount,rowCursor,scrollOffset,menuCursor;
  public byte shopType;
  private GameState dataModel;
  public boolean exitRequested,messageShown;
  public byte messageIndex;

  //初始化商店界面
  public ShopScreen(GameState o,int t)
  {
    // Starts on the main menu with the first option highlighted; shopType decides which catalogue
    // the buy and sell lists use.
    dataModel=o;
    shopType=(byte)t;
    exitRequested=false;
    screenState=0;
    menuCursor=0;
  }
  /**
   * Indices 0 and 1 colour the outer and inner frame lines, 3 the panel fill and 4 the highlight
   * bar.
   */
  public final int[] palette=DrawUtil.defaultTheme;

  //绘制商店界面
  public final void drawScreen(Graphics g)
  {
    try
    {
      g.setClip(0,0,128,149);
      switch(screenState)
      {
      case 0: //绘制主菜单
        g.setColor(palette[0]);
        g.drawRect(40,42,48,64);
        g.setColor(palette[1]);
        g.drawRect(41,43,46,62);
        g.setColor(palette[3]);
        g.fillRect(42,44,45,61);
        g.setColor(palette[4]);
        // The bar moves 20 pixels per entry, the same spacing as the labels below.
        g.fillRect(44,50+menuCursor*20,40,20);
        g.setColor(0);
        for(int i=0;i<menuLabels.length;i++)
        {
          g.drawString(menuLabels[i],64,50+i*20,17);
        }
        DrawUtil.drawCursor(g,32,50+menuCursor*20,0);
        break;
      case 1: //绘制购买物品界面
      case 2: //绘制贩卖物品界面
        g.setColor(palette[0]);
        g.drawRect(0,0,128,125);
        g.setColor(palette[1]);
        g.drawRect(1,1,126,123);
        g.setColor(palette[3]);
        g.fillRect(2,2,125,122);
        g.setColor(palette[1]);
        g.drawRect(1,21,126,83);
        g.setColor(palette[3]);
        g.fillRect(2,22,125,82);
        g.setColor(palette[0]);
        g.drawRect(0,125,128,24);
        g.setColor(palette[1]);
        g.drawRect(1,126,126,22);
        g.setColor(palette[3]);
        g.fillRect(2,127,125,21);
        g.setColor(palette[4]);
        g.fillRect(4,25+rowCursor*20,120,20);
        g.setColor(0);
        g.drawString("名称",5,5,20);
        g.drawString("价格",60,5,20);
        g.drawString("数目",100,5,20);
        g.drawString("金钱",5,105,20);
        g.drawString(String.valueOf(Wallet.gold),55,105,20);

        // With more than four entries only the four starting at scrollOffset are drawn; otherwise
        // every entry is drawn from the start.
        if(itemCount>4)
        {
          for(int i=0;i<4;i++)
          {
            g.drawString(items[itemOrder[scrollOffset+i]].name,5,25+i*20,20);
            if(1==screenState)
            {
              g.drawString(String.valueOf(items[itemOrder[scrollOffset+i]].price),60,25+i*20,20);
            }
            else if(2==screenState)
            {
              // The sell list shows half the price by integer division, so a price of 15 shows as
              // 7.
              g.drawString(String.valueOf(items[itemOrder[scrollOffset+i]].price/2),60,25+i*20,20);
            }
            g.drawString(String.valueOf(items[itemOrder[scrollOffset+i]].count),100,25+i*20,20);
          }
        }
        else
        {
          for(int i=0;i<itemCount;i++)
          {
            g.drawString(items[itemOrder[i]].name,5,25+i*20,20);
            if(1==screenState)
            {
              g.drawString(String.valueOf(items[itemOrder[i]].price),60,25+i*20,20);
            }
            else if(2==screenState)
            {
              g.drawString(String.valueOf(items[itemOrder[i]].price/2),60,25+i*20,20);
            }
            g.drawString(String.valueOf(items[itemOrder[i]].count),100,25+i*20,20);
          }
        }
        if(itemCount>0)//如果列表不空
        {
          // The highlighted entry's description fills the bottom panel; skipped on an empty list,
          // where no entry exists to index.
          g.drawString(items[itemOrder[scrollOffset+rowCursor]].description,5,130,20);
        }

        DrawUtil.drawCursor(g,-8,25+rowCursor*20,0);
        // Drawn last so the message sits over the list.
        if(messageShown)
        {
          DrawUtil.drawText(g,messages[messageIndex],0,0);
        }
        break;
      }
    }
    catch(Exception e)
    {
      // A failure is printed and the rest of the frame is left undrawn rather than passed to the
      // caller.
      System.out.println("绘制商店失败"+e.toString());
    }
  }

  //处理商店界面按键事件
  public final void handleKey(int key)
  {
    // While a message is up, a key only closes it and does nothing else.
    if(messageShown)
    {
      messageShown=false;
      return;
    }

    switch(screenState)
    {
    case 0: //处理主菜单事件
      switch(key)
      {
      case -1: //上翻
      case 50:
        // Wraps from the first option to the last, and the down case wraps back.
        menuCursor--;
        if(menuCursor<0)
        {
          menuCursor=2;
        }
        break;
      case -6: //下翻
      case 56:
        menuCursor++;
        if(menuCursor>2)
        {
          menuCursor=0;
        }
        break;
      case -20: //菜单事件
      case -22:
      case 53:
        switch(menuCursor)
        {
        case 0: //购买物品
          switch(shopType)
          {
          case 0:
            items=dataModel.consumables;
            itemCount=(byte)dataModel.consumables.length;
            itemOrder=new byte[itemCount];
            // The buy list follows the stored order, and each entry's id then serves as its index
            // into items.
            for(int i=0;i<itemCount;i++)
            {
              itemOrder[i]=items[i].id;
            }
            break;
          case 1:
            items=dataModel.weapons;
            itemCount=(byte)dataModel.weapons.length;
            itemOrder=new byte[itemCount];
            for(int i=0;i<itemCount;i++)
            {
              itemOrder[i]=items[i].id;
            }
            break;
          case 2:
            items=dataModel.armors;
            itemCount=(byte)dataModel.armors.length;
            itemOrder=new byte[itemCount];
            for(int i=0;i<itemCount;i++)
            {
              itemOrder[i]=items[i].id;
            }
            break;
          case 3:
            items=dataModel.accessories;
            itemCount=(byte)dataModel.accessories.length;
            itemOrder=new byte[itemCount];
            for(int i=0;i<itemCount;i++)
            {
              itemOrder[i]=items[i].id;
            }
            break;
          case 5:
            // For shopType 5 the count and order are read from dataModel right after itemsOfType
            // runs.
            items=dataModel.itemsOfType(5,false);
            itemCount=dataModel.resultCount;
            itemOrder=dataModel.resultOrder;
            break;
          }
          screenState=1;
          rowCursor=0;
          scrollOffset=0;
          break;
        case 1: //贩卖物品
          switch(shopType)
          {
          case 0:
            items=dataModel.ownedConsumables();
            break;
          case 1:
            items=dataModel.ownedWeapons();
            break;
          case 2:
            items=dataModel.ownedArmors();
            break;
          case 3:
            items=dataModel.ownedAccessories();
            break;
          case 5:
            items=dataModel.itemsOfType(5,true);
            break;
          }
          // Count and order come from dataModel after whichever lookup ran above, so these reads
          // must stay after it.
          itemCount=dataModel.resultCount;
          itemOrder=dataModel.resultOrder;
          screenState=2;
          rowCursor=0;
          scrollOffset=0;
          break;
        case 2: //取消
          exitRequested=true;
          break;
        }
        break;
      case -21: //退出商店
        exitRequested=true;
        break;
      }
      break;
    case 1: //在物品购买界面
    case 2: //在物品贩卖界面
      // An empty list has no entry to move to or act on; only back leaves it.
      if(itemCount<=0&&key!=-21)
      {
        break;
      }
      switch(key)
      {
      case -1: //上翻
      case 50:
        // Up first moves the cursor, then scrolls; at the very top it wraps to the last page, e.g.
        // seven entries give scrollOffset 3 and rowCursor 3, which is entry 6.
        if(itemCount>4)
        {
          if(rowCursor>0)
          {
            rowCursor--;
          }
          else if(scrollOffset>0)
          {
            scrollOffset--;
          }
          else
          {
            rowCursor=3;
            scrollOffset=(byte)(itemCount-4);
          }
        }
        else
        {
          // A short list wraps the cursor alone, e.g. with three entries row 0 goes to row 2.
          rowCursor--;
          if(rowCursor<0)
          {
            rowCursor=(byte)(itemCount-1);
          }
        }
        break;
      case -6: //下翻
      case 56:
        // Down moves the cursor to row 3, then scrolls, and past the last entry returns to the top
        // of the list.
        if(itemCount>4)
        {
          if(rowCursor<3)
          {
            rowCursor++;
          }
          else if(scrollOffset<itemCount-4)
          {
            scrollOffset++;
          }
          else
          {
            rowCursor=0;
            scrollOffset=0;
          }
        }
        else
        {
          rowCursor++;
          if(rowCursor>itemCount-1)
          {
            rowCursor=0;
          }
        }
        break;
      case -20: //菜单事件
      case -22:
      case 53:

        switch(screenState)
        {
        case 1: //在物品购买界面
          // Only results 0 and 1 show a message; any other result leaves the screen as it is.
          switch(items[itemOrder[scrollOffset+rowCursor]].buy())
          {
          case 0: //金钱不足
            messageIndex=0;
            messageShown=true;
            break;
          case 1: //数目已满
            messageIndex=1;
            messageShown=true;
            break;
          }
          break;
        case 2: //在物品贩卖界面
          items[itemOrder[scrollOffset+rowCursor]].sell();
          // When the count reaches zero the owned list is fetched again; if the cursor sat on the
          // last entry it first moves up a row.
          if(items[itemOrder[scrollOffset+rowCursor]].count<=0)
          {
            if(rowCursor>0)
            {
              if(itemCount>4) //列表长于可显示最大行
              {
                if(rowCursor+scrollOffset==itemCount-1) //最后一项
                {
                  rowCursor--;
                }
              }
              else
              {
                if(rowCursor==itemCount-1) //最后一项
                {
                  rowCursor--;
                }
              }
            }

            switch(shopType)
            {
            case 0: //刷新商品列表
              items=dataModel.ownedConsumables();
              break;
            case 1:
              items=dataModel.ownedWeapons();
              break;
            case 2:
              items=dataModel.ownedArmors();
              break;
            case 3:
              items=dataModel.ownedAccessories();
              break;
            case 5:
              items=dataModel.itemsOfType(5,true);
              break;
            }
            itemCount=dataModel.resultCount;
            itemOrder=dataModel.resultOrder;
            // A shorter list no longer fills the last page, so the window moves up one row and the
            // cursor down one, keeping the same entry under it.
            if(scrollOffset>0&&scrollOffset+4>itemCount)
            {
              // E.g. six entries, scrollOffset 2, row 3 on the last: row drops to 2, the list
              // becomes five, then scrollOffset 1 and row 3 pick entry 4.
              scrollOffset--;
              rowCursor++;
            }
          }
          break;
        }
        break;
      case -21: //返回商店主菜单
        // Back returns to the main menu; menuCursor keeps its last value.
        screenState=0;
        break;
      }
      break;
    }
  }
}
