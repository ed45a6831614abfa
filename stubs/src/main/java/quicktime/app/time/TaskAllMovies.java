/*
 * Stand-in for QuickTime for Java (quicktime.*, not served): the task that gives all open movies time to play.
 * Without QuickTime there is no movie to serve.
 */
package quicktime.app.time;

import quicktime.QTException;

public final class TaskAllMovies {
    private TaskAllMovies() {
    }

    public static void addMovieAndStart() throws QTException {
        throw new QTException("QuickTime is not installed");
    }

    public static void removeMovie() {
    }
}
