/*
 * A pool of at most eight floating labels kept in parallel static arrays. init must run before any
 * add, and adds are dropped while the pool is full. updateAll ages the labels and shifts them, and
 * drawAll paints them at their 16.16 positions.
 */
import javax.microedition.lcdui.Graphics;

abstract class FloatText {
	private static int count;

	private static String[] texts;
	private static int[] lifetimes;
	private static int[] ys;
	private static int[] xs;
	private static int[] styles;

	public static final void init() {
		count = 0;

		texts = new String[8];
		lifetimes = new int[8];
		ys = new int[8];
		xs = new int[8];
		styles = new int[8];
	}

	public static final void addNumber(int x, int y, int num, int style) {
		addText(x, y, Integer.toString(num), style);
	}

	public static final void addText(int x, int y, String s, int style) {
		addStyledText(x, y, s, style, 6);
	}

	public static final void addStyledText(int x, int y, String s, int style, int life) {
		if (count < texts.length) {
			texts[count] = s;
			lifetimes[count] = life;
			xs[count] = x;
			ys[count] = y;
			styles[count] = style;
			count++;
		}
	}

	public static final void drawAll(Graphics g) {
		// styles index this table, so style must be 0, 1 or 2.
		final int[] fonts = { 45, 46, 42 };
		int i = count;
		while (--i >= 0) {
			GameMidlet.drawString(GameMidlet.loadFont(fonts[styles[i]]), g, texts[i], GameMidlet.screenX(xs[i], ys[i]),
					GameMidlet.screenY(xs[i], ys[i]), 33);
		}
	}

	public static final void updateAll() {
		int i = count;
		while (--i >= 0) {
			// Labels live six updates by default. Walking downward means the last entry swapped
			// into slot i has already been processed this pass and is not aged twice.
			if (--lifetimes[i] == 0) {
				// Expired entry is replaced by the last one
				count--;
				texts[i] = texts[count];
				lifetimes[i] = lifetimes[count];
				ys[i] = ys[count];
				xs[i] = xs[count];
				styles[i] = styles[count];
				texts[count] = null;
			} else {
				// Both coordinates shrink by 13107, about 0.2 tile in 16.16 units, on each update.
				xs[i] -= 13107;
				ys[i] -= 13107;
			}
		}
	}
}
