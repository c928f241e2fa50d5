/**
 * One cell of the painted grid. x is the horizontal cell and y the vertical one, as InkActor
 * compares them with screenX and screenY.
 */
public final class Cell {
    public int x;
    public int y;
    /** How often the cell was inked while Inky stood on it; InkActor caps it at inkShades.length. */
    public int visits = 0;
    /** The cell the route came from when this cell joined it; null for the first of a route. */
    public Cell previous;

    public Cell(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final boolean isSameCell(Cell other) {
        return x == other.x && y == other.y;
    }
}
