/*
 * Non-focusable table row that draws texts in fixed-width columns, with an optional background
 * fill and 1-pixel top and bottom lines. Any colour field set below zero turns its part off.
 * setColumns limits how many of the given widths are used, and getWidth caches their sum until the
 * count changes.
 */
import javax.microedition.lcdui.Graphics;

public final class TableRow extends MenuItem {
	public int height;
	private int cachedWidth;
	private final int[] columnWidths;
	private final String[] cellTexts;
	public int background = -1;
	public int topLine = -1;
	public int bottomLine = -1;
	public int textColor = 16777215;
	private int align = 0;
    private int columnCount;

	public TableRow(int id, int height, int[] widths) {
		super(id);
		this.height = height;
		this.columnWidths = widths;
		this.cellTexts = new String[widths.length];
		setColumns(widths.length);
	}

	public final void setColumns(int count) {
		// Clears the cached width so that getWidth sums the new columns again.
		cachedWidth = -1;
		final int[] widths = this.columnWidths;
		// The count is clamped to 0 through widths.length. For example, 5 requested columns with 3
		// widths gives 3.
		if (count < 0) {
			count = 0;
		} else if (count > widths.length) {
			count = widths.length;
		}
		this.columnCount = count;
	}

	public final void setCell(int column, String text) {
		cellTexts[column] = text;
	}

	public final int getHeight() {
		return height;
	}

	public final int getWidth() {
		if (cachedWidth < 0) {
			int total = 0;
			for (int i = 0; i < columnCount; i++) {
				total += columnWidths[i];
			}
			// The extra 3 covers the 1-pixel left start used by paint plus the margin on the
			// right.
			cachedWidth = total + 3;
		}
		return cachedWidth;
	}

	public final boolean isFocusable() {
		return false;
	}

	public final void paint(Graphics g) {
		TextFont font = GameLoop.getFont(1);
		int x = 1;
		int rowHeight = height;
		int rowWidth = getWidth();
		if (background >= 0) {
			g.setColor(background);
			g.fillRect(0, 0, rowWidth, rowHeight);
		}
		// Vertically centres the text. Subtraction binds tighter than the shift.
		int ty = rowHeight - font.getHeight() >> 1;
		for (int col = 0; col < columnCount; col++) {
			String cell;
			if ((cell = cellTexts[col]) != null) {
				g.setColor(textColor);
				String text = Texts.expand(cell);
				int textWidth = font.stringWidth(text);
				int cellX = x;
				// Align 0 centres each cell in its column, 1 right-aligns it, and any other value
				// leaves it at the column's left edge.
				if (align == 0) {
					cellX += columnWidths[col] - textWidth >> 1;
				} else if (align == 1) {
					cellX += columnWidths[col] - textWidth;
				}
                font.drawString(g, cellX, ty, text);
			}
			x += columnWidths[col];
		}
		if (bottomLine >= 0) {
			g.setColor(bottomLine);
			g.fillRect(0, rowHeight - 1, rowWidth, 1);
		}
		// The top line is drawn last, so it covers the background's first row.
		if (topLine >= 0) {
			g.setColor(topLine);
			g.fillRect(0, 0, rowWidth, 1);
		}
	}
}
