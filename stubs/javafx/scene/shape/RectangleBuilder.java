/*
 * Stand-in for the JavaFX 8 builder of the same name, which no served JavaFX still has.
 * Only the members the simulation calls; build() makes a real Rectangle.
 */
package javafx.scene.shape;

public class RectangleBuilder {

	private double width;
	private double height;
	private double x;
	private double y;
	private String styleClass;

	public static RectangleBuilder create() {
		return new RectangleBuilder();
	}

	public RectangleBuilder width(double width) {
		this.width = width;
		return this;
	}

	public RectangleBuilder height(double height) {
		this.height = height;
		return this;
	}

	public RectangleBuilder x(double x) {
		this.x = x;
		return this;
	}

	public RectangleBuilder y(double y) {
		this.y = y;
		return this;
	}

	public RectangleBuilder styleClass(String styleClass) {
		this.styleClass = styleClass;
		return this;
	}

	public Rectangle build() {
		Rectangle rectangle = new Rectangle(x, y, width, height);
		rectangle.getStyleClass().add(styleClass);
		return rectangle;
	}
}
