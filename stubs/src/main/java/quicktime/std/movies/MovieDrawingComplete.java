/*
 * Stand-in for QuickTime for Java (quicktime.*, not served): callback after the movie draws a frame.
 */
package quicktime.std.movies;

public interface MovieDrawingComplete {
    int execute(Movie m);
}
