package unnamed;

/**
 * Marker interface of the objects that are handed to a worker thread or a queue as a unit of work
 * (BrowserStarter, BaseConnection, Bounds, FocusAreas, HistoryRecorder). It declares nothing.
 */
public interface Task {
}
