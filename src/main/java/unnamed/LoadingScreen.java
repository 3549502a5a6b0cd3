/*
 * Draws a white loading label, placed left of x 128 by its FontUtil width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

//加载界面
public final class LoadingScreen
{
  public int textX=128-FontUtil.stringWidth("加载中……"),textY=109;

  //绘制加载界面
  public final void drawScreen(Graphics g)
  {
    g.setColor(255,255,255); //为加载文字板着颜色
    g.drawString("加载中……",textX,textY,20);
  }
}
