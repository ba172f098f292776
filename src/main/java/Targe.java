/**
 * Holds one target's top-left corner and bounding-square size; the game reads these to redraw each
 * circle and to hit-test clicks.
 */
class Targe {
    private double bx;
    private double by;
    private double bsize;

    public Targe(double bx, double by, double bsize) {
        this.bx = bx;
        this.by = by;
        this.bsize = bsize;
    }

    public double getBX() {
        return bx;
    }

    public double getBY() {
        return by;
    }

    public void setX(double bx) {
    	this.bx = bx;
    }

    public void setY(double by) {
    	this.by = by;
    }

    public double getBsize(){
        return bsize;
    }
}
