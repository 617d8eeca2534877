package app.ui.graph;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * The type Path chart element
 */
public class PathChartElement implements ChartElement {
    public final Path path;
    public final Paint paint;

    /**
     * The data source interface
     */
    public interface PathDataSource {
        /**
         * Check if has valid data
         *
         * @return the bool
         */
        boolean hasData();

        /**
         * Build path.
         *
         * @param width  the width
         * @param height the height
         * @return the path
         */
        Path buildPath(int width, int height);
    }

    /**
     * Starts null and is only set from outside this class.
     */
    public PathDataSource dataSource;

    /**
     * Instantiates a new Path chart element.
     */
    public PathChartElement() {
        path = new Path();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dataSource = null;
        // The default is a black anti-aliased fill. The stroke width of 1 only applies if the
        // style is changed to a stroke.
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1);
    }
}
