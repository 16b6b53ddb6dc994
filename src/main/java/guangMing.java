/*
 * A MIDlet that shows a canvas when constructed and offers static drawing helpers: a polygon-based
 * rectangle fill, a two-colour box fill and a paged text view. drawPage clips to an inset area,
 * draws the visible text lines, then restores a full-screen clip and draws a label at the
 * bottom-right. Text drawing reads shared static state (lineOffsets, scrollIndex, scrollOffset,
 * lineHeight, font), so lineOffsets must be set before drawing.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class guangMing extends MIDlet
{
  private MainCanvas canvas = new MainCanvas();
  public Display display;
  public static int scrollIndex;//显示滚动索引
  public static int scrollOffset;//滚动显示偏移量
  public static Vector lineOffsets;
  public static int lineHeight;
  public static guangMing midlet;
  public static Font font;
  public guangMing()
  {
    midlet=this;
    font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    // Each text row takes the font height plus a 2-pixel gap.
    lineHeight = font.getHeight() + 2;//行间距2
    display = Display.getDisplay(this); // 取得当前屏幕
    display.setCurrent(canvas); // 将canvas放到屏幕上
  }

  public final void startApp()
  {
  }

  public final void pauseApp()
  {
  }

  public final void destroyApp(boolean unconditional)
  {
  notifyDestroyed();
     midlet=null;
  }
  public  static void fillRectDirect(Graphics g,int x, int y, int width, int height, int color)
  {
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    // Corners are inclusive, so width 10 at x=0 covers pixels 0 to 9.
    int[] xPts = {x, x+width-1, x+width-1, x};
    int[] yPts = {y, y, y+height-1, y+height-1};
    dg.fillPolygon(xPts,0,yPts,0,4,color);
  }
  public static void fillBox(Graphics g ,int x,int y,int width,int height,int clrEffect)
    {
       if(clrEffect==2)
         g.setColor(0x008FB1F5);
       else
         g.setColor(0x00FFFFFF);
       // The fill starts one pixel in and is 4 pixels wider than asked.
       g.fillRect(x+1,y+1,width+4,height);
    }
  public static void drawPage(Graphics g,String str,int x,int y,int width,int height)
  {
    g.setClip(x+14,y+10,width-10,height-20);
        drawWrappedText(g,str, x+14, y+10, height-20);
    g.setFont(font);
    g.setClip(0,0,MainCanvas.screenWidth, MainCanvas.screenHeight);
       String label="返回";
           g.drawString(label,MainCanvas.screenWidth-font.stringWidth(label)-3, MainCanvas.screenHeight-g.getFont().getHeight()-2,
                        Graphics.LEFT|Graphics.TOP);
  }
  public static void drawWrappedText(Graphics g, String text, int x, int y, int height)
{//height是显示的内容高度
    g.setColor(0x00FFFFFF);
    g.setFont(font);
    int index = 0;
    String lineStr = null;
    // Whole rows only: height 100 with lineHeight 14 gives 7 rows.
    int lineCount = height/lineHeight;//每屏显示行数
    // Shifts rows up by the part-row scroll: scrollOffset 20, lineHeight 14 starts 6 pixels above
    // y.
    int lineOffY=y-scrollOffset%lineHeight;
    for (int i=scrollIndex;i<scrollIndex+lineCount;i++)
    {
        if(i<0)
          continue;
        // Row i needs offsets i and i+1, so n offsets give rows 0 to n-2.
        if((i+1)>lineOffsets.size()-1)
            break;
        int startIndex = ((Integer) lineOffsets.elementAt(i)).intValue();
        int endIndex = ((Integer) lineOffsets.elementAt(i+1)).intValue();
        // '/' marks a line break inside the text
        if ((index = text.indexOf('/', startIndex)) > 0)
              {
              // A '/' past this row's end leaves the row at its stored end.
              if(index<endIndex)
                // The marker lies within this line, so the line ends there.
                lineStr = text.substring(startIndex,index);
            else lineStr = text.substring(startIndex,endIndex);
              }
              else
                // No marker found; use the stored line end.
        lineStr = text.substring(startIndex,endIndex);
        g.drawString(lineStr,x,lineOffY+(i-scrollIndex)*lineHeight,0);
    }
}
  }
