package evvitra;

public class Main {

    /**
     * Entry point with an empty body; nothing here builds the panel or starts the sensor.
     */
    public static void main(String [] args) {
    }
}
