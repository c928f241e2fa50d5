import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Every cell painted so far, and the route through them: the cells handed out by cellAt in
 * order, so that routeBack can rewind it a step at a time.
 */
public final class MazeGrid {
    /** The first cell of the current route; InkActor clears it when the ink is lifted. */
    public Cell startCell;
    private Vector cells = new Vector();
    private Vector route = new Vector();

    /**
     * The painted cell at (x, y), made the first time it is asked for. A new cell's previous is
     * the cell handed out last; with startCell cleared, the cell begins a new route.
     */
    public final Cell cellAt(int x, int y) {
        Cell cell = null;
        for (int i = 0; i < cells.size() && cell == null; i++) {
            Cell painted = (Cell) cells.elementAt(i);
            if (painted.x == x && painted.y == y) {
                cell = painted;
            }
        }
        if (startCell == null) {
            route.removeAllElements();
        }
        if (cell == null) {
            cell = new Cell(x, y);
            if (!route.isEmpty()) {
                cell.previous = (Cell) route.lastElement();
            }
            cells.addElement(cell);
        }
        if (route.isEmpty()) {
            startCell = cell;
        }
        if (route.isEmpty() || route.lastElement() != cell) {
            route.addElement(cell);
        }
        return cell;
    }

    /**
     * Takes cell off the end of the route and returns the cell the route came to it from, which
     * is the end again. For a cell painted only once that is its previous.
     */
    public final Cell routeBack(Cell cell) {
        route.setSize(route.lastIndexOf(cell));
        return (Cell) route.lastElement();
    }

    /**
     * Fills each cell around its point in the shade for its visits (colors[0] for a cell only
     * walked over, the last from colors.length - 1 visits on), then draws a line in the darkest
     * shade from each cell to its previous.
     */
    public final void draw(Graphics g, int[] colors) {
        final int size = GameConfig.cellSize;
        for (int i = 0; i < cells.size(); i++) {
            Cell cell = (Cell) cells.elementAt(i);
            g.setColor(colors[Math.min(cell.visits, colors.length - 1)]);
            g.fillRect(cell.x * size - size / 2, cell.y * size - size / 2, size, size);
        }
        g.setColor(colors[colors.length - 1]);
        for (int i = 0; i < cells.size(); i++) {
            Cell cell = (Cell) cells.elementAt(i);
            if (cell.previous != null) {
                g.drawLine(cell.x * size, cell.y * size, cell.previous.x * size, cell.previous.y * size);
            }
        }
    }
}
