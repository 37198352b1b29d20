/*
 * Writes one object to a named file through an ObjectStore when run, so the write can be handed to
 * a thread or executor.
 */
package app.map.view;

class WriteTask implements Runnable {
    final ObjectStore store;
    final Object object;
    final String fileName;

    WriteTask(ObjectStore store, Object object, String fileName) {
        this.store = store;
        this.object = object;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        store.writeToFile(object, fileName);
    }
}
