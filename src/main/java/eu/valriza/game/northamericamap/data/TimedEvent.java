package eu.valriza.game.northamericamap.data;

/**
 * The class for the time-stamped event.
 */
public class TimedEvent {
    /**
     * Each constant carries a label, and toString returns it instead of the constant name, so
     * A_TYPE_FIRST prints as TYPE_FIRST.
     */
    public enum EventType {
        A_TYPE_FIRST ("TYPE_FIRST"),
        B_TYPE_SECOND("TYPE_SECOND");

        private String label;

        /**
         * Instantiates a new event type.
         */
        EventType(String label) {
            this.label = label;
        }

        /**
         * Gets the string value of this object.
         * @return the label
         */
        @Override
        public String toString() {
            return label;
        }
    }

    // the time stamp
    public long timestamp;
    public EventType eventType;

    /**
     * Class initialization.
     * @param t - the time stamp
     * @param event - the event type
     */
    public TimedEvent(long t, EventType event) {
        timestamp = t;
        eventType = event;
    }

    // Standard toString
    @Override
    public String toString() {
        // Prints the type label after an equals sign; a null type prints as =null.
        return "=" + eventType;
    }
}
