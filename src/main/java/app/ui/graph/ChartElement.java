package app.ui.graph;

/**
 * The interface Chart element.
 */
public interface ChartElement {
}
