/**
 * A rectangle on the screen: its top-left corner, width and height.
 */
public final class Viewport {

	public int x;
	public int y;
	public int width;
	public int height;
}
