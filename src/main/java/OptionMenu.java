/*
 * Scrollable text menu with a 1-based selection. onKey moves choice and startItem (the first
 * visible row) in response to the configured keys and reports the choice on OK. paint draws the
 * items in one of three layouts. setKeys must run before onKey can react, and setVisibleRows
 * before the list scrolls, because itemsShow starts at 0.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class OptionMenu 
{
	/**
	 * 3 stops at the ends; any other value wraps around.
	 */
	public int wrapMode;
	/**
	 * Length of codes when given, otherwise of items; bounds the movement in onKey.
	 */
	public int items_N;
	/**
	 * choice and startItem are 1-based, so 0 never names an item.
	 */
	public int choice;
	public String items[];
	public int[] codes;
	public int x;
	public int y;
	public int width;
	public int height;
	private int key_up;
	private int key_down;
	private int key_ok;
	public int startItem;
	public int itemsShow;	
	
	public OptionMenu(String title, String []items, int[] codes, int wrapMode)
	{
		this.wrapMode = wrapMode;
		this.codes = codes;
		this.items = items;
		
		choice = 1;
		startItem = 1;
				
		if (codes != null)	this.items_N = codes.length;
		else
			this.items_N = items.length;
	}

	public final void setVisibleRows()
	{
		itemsShow = 3;
	}
	
	
	public final void setBounds(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	
	public final void setKeys(int key_up, int key_down, int key_ok, int key_cancel)
	{
	
		this.key_up = key_up;
		this.key_down = key_down;
		this.key_ok = key_ok;
	}
	
	
	/**
	 * Returns the 1-based choice when OK is pressed on a non-empty list, otherwise 0. startItem
	 * follows choice to keep it within itemsShow rows: with 5 items and 3 shown, moving down from
	 * 3 to 4 shifts startItem from 1 to 2. Past the last item, mode 3 stays at the end and other
	 * modes jump to item 1.
	 */
	public final int onKey(int key)
	{
	
		if (key == key_down)
		{
			choice++;
			if (choice == items_N + 1)
			{
				if (wrapMode == 3)
				{
					choice = items_N;
					startItem = items_N - itemsShow + 1;
					if (startItem < 1)	startItem = 1;
				} else 
				{
					choice = 1;
					startItem = 1;
				}
			} else 
			{
				if (choice > startItem + itemsShow - 1)	startItem++;
			}
		}
		
		if (key == key_up)
		{
			choice--;
			
			// Above the first item, mode 3 stays at 1; other modes jump to the last item and
			// scroll so it shows in the bottom row.
			if (choice == 0)
			{					
				if (wrapMode == 3)
				{
					choice = 1;
					startItem = 1;
				} else 
				{
					choice = items_N;
					startItem = items_N - itemsShow + 1;
					if (startItem < 1)	startItem = 1;
				}
			}	else 
			{
				if (choice < startItem) startItem--;
			}	
		}
		
		if (key == key_ok)
		{
			if (items.length > 0)	return choice;
		}
	
		return 0;
	}
	
	
	
	public static final int WINDOW_MENU = 0x01;	
	public static final int WINDOW_LIST = 0x03;	
	public static final int WINDOW_PICKER = 0x02;	

	
	/**
	 * option selects the layout. WINDOW_MENU stacks every item in a framed box, spaced font height
	 * + 8 apart. WINDOW_LIST shows up to itemsShow rows of 17 pixels starting at startItem.
	 * WINDOW_PICKER shows only the chosen item between two triangles.
	 */
	public final void paint(Graphics g, int option)
	{
		g.setFont(guangMing.font);
		
		switch (option)
		{

			case WINDOW_MENU:
				g.setColor(0x7e4a58);
				g.fillRect(x - 30, y - 17, width + 4, height*items.length + 4);
				g.setColor(0x856e61);
				g.fillRoundRect(x - 28, y - 15, width, height*items.length, 8, 8);
				for (int i=0; i < items.length; i++)
				{
					int nx = x;
					int ny = y  + i * (guangMing.font.getHeight() + 8);
					if (i == choice-1)
					{
						// the selected item is drawn slightly raised
						g.setColor(0x00ff00);
						// The text is centred on nx and its bottom edge sits at ny.
						g.drawString(items[i], nx, ny - 2,  Graphics.HCENTER | Graphics.BOTTOM);
					} else 
					{
						g.setColor(0xffffff);
						g.drawString(items[i], nx, ny, Graphics.HCENTER | Graphics.BOTTOM);
					}
				}
			break;
			
			case WINDOW_LIST:
				MainCanvas.drawBox(g, 74, 0, 54, 54);
				
				if (items.length == 0)
				{
					g.setColor(0x572c0a);
					// An empty list draws a fixed placeholder and returns before the row loop.
					g.drawString("空", 94, 20, 0);
					return;
				}
				
				for (int i = startItem-1; i < startItem + itemsShow - 1;)
				{	
					if (i > items.length-1) break;
					g.setColor(0x572c0a);
					
					if (i == choice - 1)	g.setColor(0xff0000);
					
					g.drawString(items[i], 78, 2 + (i - startItem + 1) * 17, 0);
					i++;
				}
			break;
			
			case WINDOW_PICKER:
				g.setColor(0x000000);
				g.drawString(items[choice-1], 60, 96, 0);
				// The colour is given as 0xAARRGGBB to the Nokia DirectGraphics call.
				DirectUtils.getDirectGraphics(g).fillTriangle(55, 102, 58, 96, 58, 108, 0xff36a1ff);
				DirectUtils.getDirectGraphics(g).fillTriangle(75, 102, 72, 96, 72, 108, 0xff36a1ff);
			break;
		}
		
	}
	

}
