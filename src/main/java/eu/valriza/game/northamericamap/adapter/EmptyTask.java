/*
 * A Runnable whose run method does nothing when it is invoked.
 */
package eu.valriza.game.northamericamap.adapter;

class EmptyTask implements Runnable {
    EmptyTask() {
    }

    public void run() {
    }
}
