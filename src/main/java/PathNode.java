/**
 * A* search node: a tile, its parent tile and the steps taken to reach it.
 */
public final class PathNode 
{
	
	public int parentX;
	public int parentY;
	
	public int x;
	public int y;
	
	public int cost;
	
	public PathNode(int x, int y, int oldX, int oldY, int cost)
	{
		this.parentX = oldX;
		this.parentY = oldY;
		
		this.x = x;
		this.y = y;
		
		this.cost = cost;
	}
	
}
